/*
 * Room DAO for the queued_purchases table; rows stay until deleted, and all lookups, updates and
 * deletes go by receipt token.
 */
package io.selrator.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Data Access Object for purchase queue operations
 */
@Dao
interface PurchaseQueueDao {

    /**
     * IGNORE skips a row whose idempotencyKey already exists, and Room then returns -1 instead of
     * a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(purchase: QueuedPurchaseEntity): Long

    /**
     * Nothing filters here, so every row not yet deleted counts as pending.
     */
    @Query("SELECT * FROM queued_purchases")
    fun getAllPending(): List<QueuedPurchaseEntity>

    /**
     * receiptToken is not the key, so LIMIT 1 picks any one row among duplicates.
     */
    @Query("SELECT * FROM queued_purchases WHERE receiptToken = :receiptToken LIMIT 1")
    fun getByReceiptToken(receiptToken: String): QueuedPurchaseEntity?

    @Query("DELETE FROM queued_purchases WHERE receiptToken = :receiptToken")
    fun deleteByReceiptToken(receiptToken: String): Int

    /**
     * Returns the number of rows changed; 0 means no row had that token.
     */
    @Query("UPDATE queued_purchases SET attemptCount = :attemptCount, lastAttempt = :lastAttempt WHERE receiptToken = :receiptToken")
    fun updateAttempt(receiptToken: String, attemptCount: Int, lastAttempt: Long): Int

    @Query("DELETE FROM queued_purchases")
    fun clearAll()
}
