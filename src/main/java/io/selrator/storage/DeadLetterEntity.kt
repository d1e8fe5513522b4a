/*
 * A single dead-letter row. The default id of 0 lets Room assign a new key on every insert.
 */
package io.selrator.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dead_letter_entries")
data class DeadLetterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val orderId: String,
    val productId: String,
    val appUserId: String,
    val attemptCount: Int,
    val firstQueuedAtMs: Long,
    val movedAtMs: Long,
    val reason: String
)
