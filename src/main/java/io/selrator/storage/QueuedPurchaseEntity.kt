package io.selrator.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity representing a queued purchase
 */
@Entity(tableName = "queued_purchases")
data class QueuedPurchaseEntity(
    @PrimaryKey
    val idempotencyKey: String,
    val receiptToken: String,
    val productId: String,
    val purchaseTime: Long,
    val orderId: String,
    val packageName: String,
    val attemptCount: Int,
    val lastAttempt: Long,
    val appUserId: String,
    val platform: String,
    val country: String?,
    val ownershipType: String?,
    val priceLocal: Double?,
    val currency: String?,
    val storeOfferId: String?,
    val storeOfferType: String?,
    val isInIntroOfferPeriod: Boolean?,
    val externalUpdatedAtMs: Long?,
    val receiptOriginalJson: String?,
    val receiptSignature: String?,
    val willAutoRenew: Boolean?
)
