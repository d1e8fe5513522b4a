/*
 * Decides whether the user may start an introductory trial for each product by asking the server
 * about one product or a batch, and keeps the answers in an in-memory map. Both lookup paths read
 * that map first while the shared lastFetchTime stamp is under five minutes old, then write fresh
 * answers back with a new stamp. Offering lookups gather product ids from packages and feed the
 * batch path, and the any-eligible check reduces that map to a Boolean. An exception turns into an
 * eligible answer with no reason and is not stored, while a batch entry missing from the response
 * is stored as eligible.
 */
package io.selrator.managers

import android.util.Log
import io.selrator.core.models.Offering
import io.selrator.core.models.TrialEligibility
import io.selrator.core.models.TrialIneligibilityReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks user eligibility for introductory offer trials.
 *
 * Eligibility is checked against the server and kept in a short-lived cache.
 */
class TrialEligibilityManager internal constructor(
    private val apiClient: ApiClient,
    private val purchaseManager: PurchaseManager
) {
    companion object {
        private const val TAG = "SelraTor.TrialEligibility"
    }

    // Cache eligibility results
    private val eligibilityCache = mutableMapOf<String, TrialEligibility>()
    /**
     * Zero makes the cache invalid from the start, because the current time minus zero far exceeds
     * the window.
     */
    private var lastFetchTime: Long = 0L
    private val cacheValidityMs: Long = 300_000L // 5 minutes

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Check if user is eligible for trial of a specific product.
     */
    suspend fun isEligibleForTrial(productId: String): Result<TrialEligibility> {
        // Check cache first
        if (isCacheValid()) {
            // A valid window with no entry for this id falls through to the server instead of
            // returning.
            eligibilityCache[productId]?.let {
                return Result.success(it)
            }
        }

        return withContext(Dispatchers.IO) {
            try {
                // Check with server
                val serverResponse = apiClient.post(
                    endpoint = "check-trial-eligibility",
                    body = mapOf("product_id" to productId)
                )

                val eligibility = TrialEligibility(
                    productId = productId,
                    isEligible = (serverResponse["is_eligible"] as? Boolean) ?: true,
                    trialPeriodDays = (serverResponse["trial_period_days"] as? Number)?.toInt(),
                    reason = parseIneligibilityReason(serverResponse["reason"] as? String)
                )

                // Update cache
                eligibilityCache[productId] = eligibility
                // This renews the window for every cached product, not only this one.
                lastFetchTime = System.currentTimeMillis()

                Log.d(TAG, "Trial eligibility for $productId: ${eligibility.isEligible}")
                Result.success(eligibility)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to check trial eligibility: ${e.message}")

                // Default to eligible on error
                Result.success(TrialEligibility(productId, isEligible = true, reason = null))
            }
        }
    }

    /**
     * Check trial eligibility for all products in an offering.
     */
    suspend fun checkTrialEligibility(offering: Offering): Result<Map<String, TrialEligibility>> {
        val productIds = offering.packages.mapNotNull {
            // The store product's id comes first and the product_identifier metadata second; a
            // package with neither is dropped.
            it.storeProduct?.productId ?: it.metadata?.get("product_identifier") as? String
        }

        if (productIds.isEmpty()) {
            // Skips the network when no package yields an id.
            return Result.success(emptyMap())
        }

        return checkTrialEligibility(productIds)
    }

    /**
     * Check trial eligibility for multiple products at once.
     */
    suspend fun checkTrialEligibility(productIds: List<String>): Result<Map<String, TrialEligibility>> {
        // Check if all in cache
        if (isCacheValid() && productIds.all { eligibilityCache.containsKey(it) }) {
            // The cache is used only when every requested id is present; one missing id sends the
            // whole list to the batch endpoint. The !! holds because containsKey was just checked,
            // and an empty list counts as fully cached.
            return Result.success(productIds.associateWith { eligibilityCache[it]!! })
        }

        return withContext(Dispatchers.IO) {
            try {
                val response = apiClient.post(
                    endpoint = "check-trial-eligibility-batch",
                    body = mapOf("product_ids" to productIds)
                )

                // A missing or non-map eligibility field becomes empty, so every product falls to
                // the eligible default below.
                val eligibilityData = response["eligibility"] as? Map<*, *> ?: emptyMap<Any?, Any?>()

                val results = mutableMapOf<String, TrialEligibility>()
                for (productId in productIds) {
                    val data = eligibilityData[productId] as? Map<*, *>
                    val eligibility = if (data != null) {
                        TrialEligibility(
                            productId = productId,
                            isEligible = (data["is_eligible"] as? Boolean) ?: true,
                            trialPeriodDays = (data["trial_period_days"] as? Number)?.toInt(),
                            reason = parseIneligibilityReason(data["reason"] as? String)
                        )
                    } else {
                        // Ids the response leaves out are cached as eligible with no reason,
                        // unlike the exception path.
                        TrialEligibility(productId, isEligible = true, reason = null)
                    }

                    results[productId] = eligibility
                    eligibilityCache[productId] = eligibility
                }

                // Stamped once for the whole batch, after every entry is stored.
                lastFetchTime = System.currentTimeMillis()
                Log.d(TAG, "Checked trial eligibility for ${productIds.size} products")

                Result.success(results)
            } catch (e: Exception) {
                Log.w(TAG, "Batch trial eligibility check failed: ${e.message}")

                // Default all to eligible
                val results = productIds.associateWith {
                    // Nothing is cached here, so the next call retries the server.
                    TrialEligibility(it, isEligible = true, reason = null)
                }
                Result.success(results)
            }
        }
    }

    /**
     * Check if user has any eligible trials in an offering.
     */
    suspend fun hasAnyEligibleTrial(offering: Offering): Result<Boolean> {
        val eligibilityResult = checkTrialEligibility(offering)

        if (eligibilityResult.isFailure) {
            return Result.failure(eligibilityResult.exceptionOrNull()!!)
        }

        val eligibility = eligibilityResult.getOrThrow()
        // An offering with no usable ids gives an empty map, so the answer is false.
        val hasAny = eligibility.values.any { it.isEligible }
        return Result.success(hasAny)
    }

    // =========================================================================
    // Cache Management
    // =========================================================================

    /**
     * Invalidate the eligibility cache.
     */
    fun invalidateCache() {
        eligibilityCache.clear()
        // Resetting the stamp to zero, and not only clearing the map, keeps isCacheValid false
        // until the next successful fetch.
        lastFetchTime = 0L
    }

    private fun isCacheValid(): Boolean {
        // Example: after a fetch at 1,000,000 ms the cache is valid through 1,299,999 and stale
        // from 1,300,000, because the comparison is strict.
        return System.currentTimeMillis() - lastFetchTime < cacheValidityMs
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private fun parseIneligibilityReason(reason: String?): TrialIneligibilityReason? {
        // Lowercasing makes matching case-insensitive, so "TRIAL_USED" maps to ALREADY_USED; any
        // other non-null text becomes UNKNOWN, and only an absent reason stays null.
        return when (reason?.lowercase()) {
            "already_used", "trial_used" -> TrialIneligibilityReason.ALREADY_USED
            "active_subscription", "subscription_active" -> TrialIneligibilityReason.SUBSCRIPTION_ACTIVE
            "no_trial", "no_trial_available" -> TrialIneligibilityReason.NO_TRIAL_AVAILABLE
            null -> null
            else -> TrialIneligibilityReason.UNKNOWN
        }
    }
}
