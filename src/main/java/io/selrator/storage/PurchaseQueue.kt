/*
 * Keeps purchases that are waiting to be sent in a Room table, reached through the DAOs of a
 * database that is either passed in or taken from SelraTorDatabase.getInstance. On construction, it
 * first imports any JSON array left under the pending_purchases key of a SharedPreferences store,
 * either the passed one or an encrypted default, and then removes that key. Callers then enqueue
 * purchases and record each retry with updateAttempt. Each purchase is finally either dequeued or
 * moved to the dead-letter table, where the delete and the insert share one transaction. Most
 * methods are synchronized on the instance, so calls from several threads run one at a time.
 */
package io.selrator.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Persistent queue of pending purchases, backed by Room.
 */
class PurchaseQueue internal constructor(
    context: Context,
    private val deadLetter: DeadLetterStore = DeadLetterStore(context),
    private val prefs: SharedPreferences? = null,
    private val database: SelraTorDatabase? = null
) {

    data class QueuedPurchase(
        val receiptToken: String,
        val productId: String,
        val purchaseTime: Long,
        val orderId: String,
        val packageName: String,
        val attemptCount: Int = 0,
        val lastAttempt: Long = 0,
        val appUserId: String = "anonymous",
        val platform: String = "android",
        val country: String? = null,
        val ownershipType: String? = null,
        val priceLocal: Double? = null,
        val currency: String? = null,
        val storeOfferId: String? = null,
        val storeOfferType: String? = null,
        val isInIntroOfferPeriod: Boolean? = null,
        val externalUpdatedAtMs: Long? = null,
        val receiptOriginalJson: String? = null,
        val receiptSignature: String? = null,
        val willAutoRenew: Boolean? = null
    ) {
        /**
         * Combines the token with the user, so the same token under two user ids gives two keys:
         * token abc with user u1 gives abc:u1. Here it is only printed in log lines.
         */
        val idempotencyKey: String get() = "$receiptToken:$appUserId"
    }

    private val gson = Gson()
    /**
     * Key of the legacy JSON array; migration reads it and then removes it.
     */
    private val queueKey = "pending_purchases"

    /**
     * A passed database takes precedence over the shared instance from getInstance.
     */
    private val db = database ?: SelraTorDatabase.getInstance(context)
    private val purchaseQueueDao = db.purchaseQueueDao()
    private val deadLetterDao = db.deadLetterDao()

    /**
     * Runs before any public method can be called, so imported purchases are already in the table
     * by the first getAllPending.
     */
    init {
        // Migrate legacy SharedPreferences data on construction
        val legacyPrefs = prefs ?: try {
            // If creating the encrypted store throws, construction still succeeds and migration is
            // skipped.
            defaultEncryptedPrefs(context)
        } catch (_: Exception) { null }
        legacyPrefs?.let { migrateLegacySharedPreferences(it) }
    }

    private companion object {
        /**
         * Opens the store named selrator_purchase_queue with an AES256-GCM master key, AES256-SIV
         * for key names and AES256-GCM for values.
         */
        fun defaultEncryptedPrefs(context: Context): SharedPreferences {
            return EncryptedSharedPreferences.create(
                context,
                "selrator_purchase_queue",
                MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    // ── Public API ───────────────────────────────────────────────────────

    /**
     * Add a purchase to the pending queue.
     */
    @Synchronized
    fun enqueue(purchase: QueuedPurchase) {
        purchaseQueueDao.insert(purchase.toEntity())
        println("[SelraTor] Purchase queued: ${purchase.idempotencyKey}")
    }

    /**
     * Remove a purchase from the pending queue by token.
     */
    @Synchronized
    fun dequeue(receiptToken: String) {
        purchaseQueueDao.deleteByReceiptToken(receiptToken)
        println("[SelraTor] Purchase dequeued: $receiptToken")
    }

    /**
     * Get all pending purchases.
     */
    @Synchronized
    fun getAllPending(): List<QueuedPurchase> =
        purchaseQueueDao.getAllPending().map { it.toDomain() }

    /**
     * Update attempt count and timestamp for a pending purchase.
     */
    @Synchronized
    fun updateAttempt(receiptToken: String, attemptCount: Int) {
        // The timestamp is taken here rather than from the caller, so lastAttempt records when the
        // row was updated.
        purchaseQueueDao.updateAttempt(receiptToken, attemptCount, System.currentTimeMillis())
        println("[SelraTor] Purchase attempt updated: $receiptToken (attempt $attemptCount)")
    }

    /**
     * Move a purchase to the dead-letter store (transactional).
     */
    @Synchronized
    fun moveToDeadLetter(receiptToken: String, reason: String) {
        // Read, delete and insert run in one transaction, so a failure part-way leaves the
        // purchase in the pending table and not in both or neither.
        db.runInTransaction {
            // Every row with the token is deleted, so each one (one per user id) gets its own
            // dead-letter entry. An unknown token changes nothing, yet the log line below is still
            // printed.
            for (purchase in purchaseQueueDao.getAllPending().filter { it.receiptToken == receiptToken }) {
                deadLetterDao.insert(
                    DeadLetterEntity(
                        orderId = purchase.orderId,
                        productId = purchase.productId,
                        appUserId = purchase.appUserId,
                        attemptCount = purchase.attemptCount,
                        firstQueuedAtMs = purchase.purchaseTime,
                        movedAtMs = System.currentTimeMillis(),
                        reason = reason
                    )
                )
            }
            purchaseQueueDao.deleteByReceiptToken(receiptToken)
        }
        println("[SelraTor] Purchase moved to dead-letter: $receiptToken — $reason")
    }

    /**
     * Get dead-letter entries.
     * Delegates to DeadLetterStore.
     */
    fun deadLetterEntries(): List<DeadLetterStore.Entry> = deadLetter.all()

    /**
     * Get count of pending purchases.
     */
    fun getPendingCount(): Int = getAllPending().size

    /**
     * Clear all pending purchases and dead-letter entries.
     */
    @Synchronized
    fun clearAll() {
        // Pending rows are cleared before the dead-letter store, and the two steps are not in one
        // transaction.
        purchaseQueueDao.clearAll()
        deadLetter.clear()
        println("[SelraTor] Purchase queue cleared")
    }

    // ── Internal ─────────────────────────────────────────────────────────

    /**
     * Migrate existing purchases from old SharedPreferences (JSON array)
     * to the Room-backed queue, then remove the old data.
     */
    private fun migrateLegacySharedPreferences(prefs: SharedPreferences) {
        try {
            // No stored array means nothing to migrate, which is the case after any earlier
            // successful run.
            val json = prefs.getString(queueKey, null) ?: return
            // An anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // QueuedPurchase objects.
            val type = object : TypeToken<List<QueuedPurchase>>() {}.type
            val legacyList: List<QueuedPurchase>? = gson.fromJson(json, type)
            if (legacyList == null) return

            // All rows go in within one transaction, so if any insert throws, none are kept and
            // the legacy key stays in place for the next construction to retry.
            db.runInTransaction {
                for (purchase in legacyList) {
                    purchaseQueueDao.insert(purchase.toEntity())
                }
            }

            // Remove old SharedPreferences data only after successful import
            prefs.edit().remove(queueKey).commit()
            println("[SelraTor] Migrated ${legacyList.size} purchases from legacy SharedPreferences to Room.")
        } catch (e: Exception) {
            // Any failure, including malformed JSON, is logged and swallowed, so migration never
            // makes the constructor throw.
            println("[SelraTor] Legacy SharedPreferences migration failed: ${e.message}")
        }
    }
}
