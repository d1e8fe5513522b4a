/*
 * Room database holding the queued-purchase and dead-letter tables, shared as one instance per
 * process through getInstance.
 */
package io.selrator.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [QueuedPurchaseEntity::class, DeadLetterEntity::class],
    version = 2,
    exportSchema = false
)
internal abstract class SelraTorDatabase : RoomDatabase() {

    abstract fun purchaseQueueDao(): PurchaseQueueDao
    abstract fun deadLetterDao(): DeadLetterDao

    companion object {
        @Volatile
        private var INSTANCE: SelraTorDatabase? = null

        fun getInstance(context: Context): SelraTorDatabase {
            return INSTANCE ?: synchronized(this) {
                // The first call builds the database on the application context and caches it in
                // INSTANCE. DAO calls may then run on the main thread, and a version change drops
                // the tables instead of migrating them. A caller that waited on the lock finds the
                // instance already built.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SelraTorDatabase::class.java,
                    "selrator_sdk.db"
                )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}

/*
 * Converts field by field between Room rows and the domain types of the purchase queue and the
 * dead-letter store. This lets the DAOs work with entities while callers see only QueuedPurchase
 * and Entry values.
 */

/**
 * idempotencyKey is not passed here, unlike in toEntity, so the stored key column is not copied
 * into the domain object by this mapping.
 */
internal fun QueuedPurchaseEntity.toDomain(): PurchaseQueue.QueuedPurchase = PurchaseQueue.QueuedPurchase(
    receiptToken = receiptToken,
    productId = productId,
    purchaseTime = purchaseTime,
    orderId = orderId,
    packageName = packageName,
    attemptCount = attemptCount,
    lastAttempt = lastAttempt,
    appUserId = appUserId,
    platform = platform,
    country = country,
    ownershipType = ownershipType,
    priceLocal = priceLocal,
    currency = currency,
    storeOfferId = storeOfferId,
    storeOfferType = storeOfferType,
    isInIntroOfferPeriod = isInIntroOfferPeriod,
    externalUpdatedAtMs = externalUpdatedAtMs,
    receiptOriginalJson = receiptOriginalJson,
    receiptSignature = receiptSignature,
    willAutoRenew = willAutoRenew
)

/**
 * Writes every domain field, including idempotencyKey, so a row saved from a QueuedPurchase keeps
 * that key.
 */
internal fun PurchaseQueue.QueuedPurchase.toEntity(): QueuedPurchaseEntity = QueuedPurchaseEntity(
    idempotencyKey = idempotencyKey,
    receiptToken = receiptToken,
    productId = productId,
    purchaseTime = purchaseTime,
    orderId = orderId,
    packageName = packageName,
    attemptCount = attemptCount,
    lastAttempt = lastAttempt,
    appUserId = appUserId,
    platform = platform,
    country = country,
    ownershipType = ownershipType,
    priceLocal = priceLocal,
    currency = currency,
    storeOfferId = storeOfferId,
    storeOfferType = storeOfferType,
    isInIntroOfferPeriod = isInIntroOfferPeriod,
    externalUpdatedAtMs = externalUpdatedAtMs,
    receiptOriginalJson = receiptOriginalJson,
    receiptSignature = receiptSignature,
    willAutoRenew = willAutoRenew
)

internal fun DeadLetterEntity.toDomain(): DeadLetterStore.Entry = DeadLetterStore.Entry(
    orderId = orderId,
    productId = productId,
    appUserId = appUserId,
    attemptCount = attemptCount,
    firstQueuedAtMs = firstQueuedAtMs,
    movedAtMs = movedAtMs,
    reason = reason
)
