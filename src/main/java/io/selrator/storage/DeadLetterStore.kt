/*
 * Keeps a record of queued purchases that were given up on, using the Room dead-letter table, and
 * lets callers list or clear them. On construction it uses the injected preferences and database
 * if given, or the defaults otherwise. It then moves once any JSON list left in the encrypted
 * SharedPreferences into Room and deletes that preference key. The public methods are synchronized
 * on the instance, so an append, a read or a clear never overlaps another call on the same store.
 */
package io.selrator.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DeadLetterStore internal constructor(
    context: Context,
    private val prefs: SharedPreferences? = null,
    private val database: SelraTorDatabase? = null
) {
    data class Entry(
        val orderId: String,
        val productId: String,
        val appUserId: String,
        val attemptCount: Int,
        val firstQueuedAtMs: Long,
        val movedAtMs: Long,
        val reason: String
    )

    private val gson = Gson()
    private val key = "deadletter_entries"
    /**
     * An injected database takes precedence over the process-wide singleton.
     */
    private val db: SelraTorDatabase = database ?: SelraTorDatabase.getInstance(context)
    private val deadLetterDao = db.deadLetterDao()

    init {
        // If no preferences are injected, the encrypted file is opened. Any exception there gives
        // null, so the migration is skipped instead of failing construction.
        val legacy = prefs ?: try {
            defaultEncryptedPrefs(context)
        } catch (e: Exception) {
            null
        }

        if (legacy != null) {
            migrateLegacySharedPreferences(legacy)
        }
    }

    private companion object {
        fun defaultEncryptedPrefs(context: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                "selrator_purchase_deadletter",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun migrateLegacySharedPreferences(p: SharedPreferences) {
        try {
            // A missing key or a JSON value that parses to null returns early. As a result,
            // constructions after a successful migration do nothing here.
            val json = p.getString(key, null) ?: return
            val type = object : TypeToken<List<Entry>>() {}.type
            val legacyList = gson.fromJson<List<Entry>>(json, type) ?: return
            // All inserts share one transaction. If any insert throws, none are kept, the catch
            // logs the error and the key stays, so the next construction tries again.
            db.runInTransaction {
                for (entry in legacyList) {
                    deadLetterDao.insert(
                        DeadLetterEntity(
                            orderId = entry.orderId,
                            productId = entry.productId,
                            appUserId = entry.appUserId,
                            attemptCount = entry.attemptCount,
                            firstQueuedAtMs = entry.firstQueuedAtMs,
                            movedAtMs = entry.movedAtMs,
                            reason = entry.reason
                        )
                    )
                }
            }
            // The key is removed only after the rows are committed to Room. Using commit makes the
            // removal finish before the success log.
            p.edit().remove(key).commit()
            println("[SelraTor] Migrated ${legacyList.size} dead-letter entries from legacy SharedPreferences to Room.")
        } catch (e: Exception) {
            println("[SelraTor] Legacy dead-letter migration failed: ${e.message}")
        }
    }

    @Synchronized
    fun append(purchase: PurchaseQueue.QueuedPurchase, reason: String) {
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

    @Synchronized
    fun all(): List<Entry> {
        // The rows come back in the order the query returns them, which the query does not fix,
        // because it has no ORDER BY.
        return deadLetterDao.getAll().map { it.toDomain() }
    }

    @Synchronized
    fun clear() {
        deadLetterDao.clearAll()
    }
}
