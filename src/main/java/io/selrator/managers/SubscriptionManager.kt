/*
 * Fetches the user's active subscriptions from the server, caches them in memory for 60 seconds,
 * and answers subscription, status and per-product lookups from that list. Entitlement and
 * upgrade-eligibility checks skip the cache and ask the server on every call. Upgrade, preview and
 * downgrade calls send a JSON body to the "upgrade-subscription" edge function. A successful
 * change drops the cache, so the next read fetches fresh data. Every public method returns a
 * Result, and network or parsing errors become failures.
 */
package io.selrator.managers

import android.util.Log
import io.selrator.core.SelraTorConfig
import io.selrator.core.SubscriptionStatus
import io.selrator.core.models.ActiveSubscription
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Manages subscription-related operations.
 * Active subscriptions are cached in memory for a short time.
 */
class SubscriptionManager(
    private val apiClient: ApiClient,
    private val config: SelraTorConfig
) {
    companion object {
        private const val TAG = "SelraTor.SubscriptionManager"
    }

    /**
     * Null means nothing has been fetched yet or the cache was dropped; isCacheValid reads this
     * together with lastFetchTime.
     */
    private var cachedSubscriptions: List<ActiveSubscription>? = null
    private var lastFetchTime: Long = 0L
    /**
     * For example, a list fetched at 1000 ms serves reads until just before 61000 ms.
     */
    private val cacheValidityMs = 60_000L

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Check if the user has any active subscriptions.
     */
    suspend fun isSubscribed(): Result<Boolean> {
        val subscriptionsResult = getActiveSubscriptions()
        if (subscriptionsResult.isFailure) {
            // The !! cannot throw here, because a failed Result always carries its exception; the
            // same holds for the other two callers of getActiveSubscriptions.
            return Result.failure(subscriptionsResult.exceptionOrNull()!!)
        }
        return Result.success(subscriptionsResult.getOrThrow().isNotEmpty())
    }

    /**
     * Get all active subscriptions for the current user.
     * Returns the cached list while it is still valid, unless [forceRefresh] is set.
     */
    suspend fun getActiveSubscriptions(forceRefresh: Boolean = false): Result<List<ActiveSubscription>> {
        // A cached empty list still counts as valid, so "no subscriptions" is also served without
        // a network call.
        if (!forceRefresh && isCacheValid()) {
            cachedSubscriptions?.let { return Result.success(it) }
        }

        return withContext(Dispatchers.IO) {
            try {
                // Runs on the IO dispatcher; any exception, including a failed cast when the
                // response is not a map, becomes a failure and leaves the cache untouched.
                val response = apiClient.post("get-subscriptions", emptyMap()) as Map<String, Any>

                // A missing or non-list "subscriptions" value gives an empty list, which is then
                // cached as the user having no subscriptions.
                val subscriptionsData = response["subscriptions"] as? List<*> ?: emptyList<Any?>()
                // Entries that fail to parse are dropped one by one instead of failing the whole
                // fetch.
                val subscriptions = subscriptionsData.mapNotNull { item ->
                    parseSubscription(item)
                }

                // The cache and its timestamp change only on this success path.
                cachedSubscriptions = subscriptions
                lastFetchTime = System.currentTimeMillis()

                Log.d(TAG, "Fetched ${subscriptions.size} active subscriptions")
                Result.success(subscriptions)
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to fetch subscriptions: ${exception.message}")
                Result.failure(exception)
            }
        }
    }

    /**
     * Get the status of a specific subscription.
     */
    suspend fun getSubscriptionStatus(productId: String): Result<SubscriptionStatus> {
        val subscriptionsResult = getActiveSubscriptions()
        if (subscriptionsResult.isFailure) {
            return Result.failure(subscriptionsResult.exceptionOrNull()!!)
        }
        val subscriptions = subscriptionsResult.getOrThrow()
        // The first entry matching productId is used; an unknown product is a successful
        // NOT_SUBSCRIBED, not a failure.
        val subscription = subscriptions.find { it.productId == productId }
            ?: return Result.success(SubscriptionStatus.NOT_SUBSCRIBED)

        // The order of branches matters: a trial reports TRIAL even when its expiration has
        // passed. An expired, non-trial entry with willRenew set reports GRACE_PERIOD, and with
        // willRenew false it reports EXPIRED. A null expirationDate falls through to ACTIVE.
        // Entitlement sets are always passed empty.
        val status = when {
            subscription.isTrial -> SubscriptionStatus.TRIAL(emptySet())
            subscription.expirationDate?.before(Date()) == true -> {
                if (subscription.willRenew) SubscriptionStatus.GRACE_PERIOD(emptySet())
                else SubscriptionStatus.EXPIRED
            }
            else -> SubscriptionStatus.ACTIVE(emptySet())
        }
        return Result.success(status)
    }

    /**
     * Check if the user has a specific entitlement.
     */
    suspend fun hasEntitlement(entitlementId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // Not cached, so every call is a request; a missing or non-boolean "has_access" counts as
        // no access.
        try {
            val request = mapOf("entitlement_id" to entitlementId)
            val response = apiClient.post("check-entitlement", request) as Map<String, Any>
            val hasAccess = response["has_access"] as? Boolean ?: false
            Result.success(hasAccess)
        } catch (exception: Exception) {
            Log.e(TAG, "Failed to check entitlement: ${exception.message}")
            Result.failure(exception)
        }
    }

    /**
     * Get active subscription for a specific product.
     */
    suspend fun getActiveSubscription(productId: String): Result<ActiveSubscription?> {
        val subscriptionsResult = getActiveSubscriptions()
        if (subscriptionsResult.isFailure) {
            return Result.failure(subscriptionsResult.exceptionOrNull()!!)
        }
        // A successful null means the product was not found, which callers can tell apart from a
        // failed fetch.
        return Result.success(subscriptionsResult.getOrThrow().find { it.productId == productId })
    }

    /**
     * Check if the user can upgrade to a target product.
     */
    suspend fun canUpgradeTo(targetProductId: String): Result<UpgradeEligibility> = withContext(Dispatchers.IO) {
        try {
            val request = mapOf("target_product_id" to targetProductId)
            val response = apiClient.post("check-upgrade-eligibility", request) as Map<String, Any>

            // A missing or non-boolean "is_eligible" is read as eligible.
            val isEligible = response["is_eligible"] as? Boolean ?: true
            val currentProductId = response["current_product_id"] as? String
            // Any numeric JSON type is widened to Double; if the field is absent, the amount is
            // null.
            val proratedAmount = (response["prorated_amount"] as? Number)?.toDouble()

            Result.success(UpgradeEligibility(isEligible, currentProductId, proratedAmount))
        } catch (exception: Exception) {
            Log.w(TAG, "Upgrade eligibility check failed: ${exception.message}")
            // Errors are reported as a success with isEligible = true, so this method never
            // returns a failure.
            Result.success(UpgradeEligibility(isEligible = true))
        }
    }

    // =========================================================================
    // Upgrade/Downgrade Operations
    // =========================================================================

    /**
     * Preview a subscription upgrade without making changes.
     */
    suspend fun previewUpgrade(
        newPriceId: String,
        options: SubscriptionUpgradeOptions? = null
    ): Result<ProrationPreview> = withContext(Dispatchers.IO) {
        try {
            // The response must contain a "preview" object; getJSONObject throws if it is absent,
            // and that turns into a failure below.
            val bodyObj = buildUpgradeRequestBody(newPriceId, options, preview = true)
            val response = apiClient.edgeFunctionPost("upgrade-subscription", bodyObj)
            val json = JSONObject(response)
            val previewJson = json.getJSONObject("preview")
            Result.success(ProrationPreview.fromJson(previewJson))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to preview upgrade", e)
            Result.failure(e)
        }
    }

    /**
     * Upgrade a subscription to a new price.
     */
    suspend fun upgradeSubscription(
        newPriceId: String,
        options: SubscriptionUpgradeOptions? = null
    ): Result<SubscriptionUpgradeResult> = withContext(Dispatchers.IO) {
        // Upgrade and downgrade share this helper and send identical request bodies; only
        // newPriceId tells them apart.
        executeSubscriptionChange(newPriceId, options)
    }

    /**
     * Downgrade a subscription to a new price.
     */
    suspend fun downgradeSubscription(
        newPriceId: String,
        options: SubscriptionUpgradeOptions? = null
    ): Result<SubscriptionUpgradeResult> = withContext(Dispatchers.IO) {
        executeSubscriptionChange(newPriceId, options)
    }

    // =========================================================================
    // Cache
    // =========================================================================

    /**
     * Drop the cached subscriptions so the next fetch goes to the server.
     */
    fun invalidateCache() {
        // After this, isCacheValid is false, so the next getActiveSubscriptions call goes to the
        // server.
        cachedSubscriptions = null
        lastFetchTime = 0L
    }

    private fun isCacheValid(): Boolean {
        // Both conditions are required: a list must exist and be younger than cacheValidityMs.
        return cachedSubscriptions != null && System.currentTimeMillis() - lastFetchTime < cacheValidityMs
    }

    // =========================================================================
    // Parsing
    // =========================================================================

    private fun parseSubscription(data: Any?): ActiveSubscription? {
        // Non-map entries yield null, and mapNotNull then drops them.
        val map = data as? Map<String, Any> ?: return null

        return try {
            // The "return null" inside the arguments returns from parseSubscription when
            // product_id is missing or not a string. Other missing fields take these defaults:
            // purchaseDate becomes the current time, isAutoRenewing and willRenew become true, and
            // isTrial becomes false.
            ActiveSubscription(
                productId = map["product_id"] as? String ?: return null,
                purchaseDate = parseDate(map["purchase_date"]) ?: Date(),
                expirationDate = parseDate(map["expiration_date"]),
                isAutoRenewing = map["is_auto_renewing"] as? Boolean ?: true,
                isTrial = map["is_trial"] as? Boolean ?: false,
                willRenew = map["will_renew"] as? Boolean ?: true,
                managementUrl = map["management_url"] as? String
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse subscription: ${e.message}")
            null
        }
    }

    private fun parseDate(value: Any?): Date? {
        // A Long is read as epoch milliseconds. A String must match the pattern with a literal Z.
        // Other types, such as Int or Double, give null.
        return when (value) {
            is Long -> Date(value)
            is String -> try {
                // A new formatter is built on each call, because SimpleDateFormat instances are
                // not safe to share across threads.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                // The trailing 'Z' marks UTC timestamps
                format.timeZone = TimeZone.getTimeZone("UTC")
                // A string with fractional seconds or an offset such as +00:00 fails to match the
                // literal 'Z' and throws, which yields null.
                format.parse(value)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse subscription date '$value': ${e.message}")
                null
            }
            else -> null
        }
    }

    // =========================================================================
    // Private Helpers
    // =========================================================================

    /**
     * Execute a subscription change (upgrade or downgrade).
     */
    private suspend fun executeSubscriptionChange(
        newPriceId: String,
        options: SubscriptionUpgradeOptions?
    ): Result<SubscriptionUpgradeResult> {
        return try {
            val bodyObj = buildUpgradeRequestBody(newPriceId, options, preview = false)
            val response = apiClient.edgeFunctionPost("upgrade-subscription", bodyObj)
            val json = JSONObject(response)
            val result = SubscriptionUpgradeResult.fromJson(json)

            // The cache is dropped only when the server reports success, so the next read sees the
            // new plan; otherwise the server's errorMessage, or "Unknown error", becomes the
            // failure.
            if (result.success) {
                invalidateCache()
                Result.success(result)
            } else {
                Result.failure(
                    SubscriptionUpgradeException(result.errorMessage ?: "Unknown error")
                )
            }
        } catch (e: Exception) {
            // Malformed JSON also ends here, and the cache is kept.
            Log.e(TAG, "Failed to change subscription", e)
            Result.failure(e)
        }
    }

    /**
     * Build a JSON request object for upgrade/downgrade operations.
     */
    private fun buildUpgradeRequestBody(
        newPriceId: String,
        options: SubscriptionUpgradeOptions?,
        preview: Boolean
    ): JSONObject {
        return JSONObject().apply {
            put("new_price_id", newPriceId)
            put("preview", preview)
            // When options or a field is null, the request falls back to CREATE_PRORATIONS and
            // UNCHANGED; the enum's value is what gets sent.
            put("proration_behavior", (options?.prorationBehavior ?: ProrationBehavior.CREATE_PRORATIONS).value)
            put("billing_cycle_anchor", (options?.billingCycleAnchor ?: BillingCycleAnchor.UNCHANGED).value)

            // Add context identifiers
            options?.customerId?.let { put("customer_id", it) }
            // These identifiers are added only when non-null, so absent ones do not appear in the
            // body at all.
            options?.appUserId?.let { put("app_user_id", it) }
            options?.webPurchaseId?.let { put("web_purchase_id", it) }
        }
    }
}
