package io.selrator.core

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import io.selrator.core.models.EntitlementInfo
import io.selrator.managers.ApiClient
import io.selrator.managers.DeviceIdentifierManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Internal manager for App→Web checkout and token redemption.
 */
internal class WebCheckoutManager(
    private val config: SelraTorConfig,
    private val apiKey: String,
    private val apiClient: ApiClient
) {

    companion object {
        private const val TAG = "SelraTor.WebCheckout"
        /**
         * handleDeepLink compares this scheme by exact string equality, so a link whose scheme is
         * not exactly "selrator" is ignored.
         */
        private const val CUSTOM_URL_SCHEME = "selrator"
    }

    /**
     * Create a web checkout session and open it in Custom Tabs.
     */
    suspend fun purchaseViaWeb(
        context: Context,
        productId: String,
        appUserId: String
    ): Result<App2WebCheckoutResult> = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdentifierManager.getAndroidId(context)
            val region = Locale.getDefault().country

            val requestBody = JSONObject().apply {
                put("project_id", config.projectId)
                put("product_id", productId)
                put("app_user_id", appUserId)
                put("platform", "android")
                put("device_id", deviceId)
                put("region", region)
            }

            // The cast is inside the try, so a non-String response becomes a failed Result rather
            // than a crash.
            val response = apiClient.edgeFunctionPost("create-app-to-web-checkout", requestBody) as String
            val json = JSONObject(response)

            val checkoutUrl = json.optString("checkout_url")
            val redemptionToken = json.optString("redemption_token")
            // With a null fallback, an absent session or pending-checkout id reaches the result as
            // null instead of an empty string.
            val sessionId = json.optString("session_id", null)
            val pendingCheckoutId = json.optString("pending_checkout_id", null)

            // Both the URL and the token are required. If either is missing, the call fails before
            // any browser UI is shown.
            if (checkoutUrl.isEmpty() || redemptionToken.isEmpty()) {
                return@withContext Result.failure(Exception("Invalid response from server"))
            }

            // Open in Custom Tab
            withContext(Dispatchers.Main) {
                // Launching the tab is UI work, so it switches to the main thread before returning
                // to IO to build the result.
                openCustomTab(context, checkoutUrl)
            }

            if (config.enableLogging) {
                Log.d(TAG, "Web checkout opened for product: $productId")
                Log.d(TAG, "Redemption token received")
            }

            // The token is returned to the caller, who must keep it until the deep link or the
            // redemption step uses it.
            Result.success(
                App2WebCheckoutResult(
                    checkoutUrl = checkoutUrl,
                    redemptionToken = redemptionToken,
                    sessionId = sessionId,
                    pendingCheckoutId = pendingCheckoutId
                )
            )
        } catch (e: Exception) {
            if (config.enableLogging) {
                Log.e(TAG, "Failed to create web checkout", e)
            }
            Result.failure(e)
        }
    }

    /**
     * Redeem a token received from web checkout or deep link.
     */
    suspend fun redeemToken(
        token: String,
        appUserId: String,
        deviceId: String? = null
    ): Result<RedemptionResult> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("token", token)
                put("app_user_id", appUserId)
                // A null deviceId is sent as an empty string, so the key is always present in the
                // request.
                put("device_id", deviceId ?: "")
                put("platform", "android")
            }

            val response = apiClient.edgeFunctionPost("redeem-purchase", requestBody) as String
            val json = JSONObject(response)

            // A missing "success" flag counts as false. A reply the server rejects still yields
            // Result.success, with the rejection carried in RedemptionResult.
            val success = json.optBoolean("success", false)
            val purchaseId = json.optString("purchase_id", null)
            val errorMessage = json.optString("error", null)

            // Parse entitlements
            val entitlements = mutableListOf<EntitlementInfo>()
            val entitlementsArray = json.optJSONArray("entitlements")
            if (entitlementsArray != null) {
                for (i in 0 until entitlementsArray.length()) {
                    // getString throws if an element lacks "entitlement_id". That fails the whole
                    // redemption rather than skipping the one entry.
                    val entObj = entitlementsArray.getJSONObject(i)
                    // Every returned entitlement is marked active; the response's own fields are
                    // not consulted for this.
                    entitlements.add(
                        EntitlementInfo(
                            identifier = entObj.getString("entitlement_id"),
                            isActive = true
                        )
                    )
                }
            }

            Result.success(
                RedemptionResult(
                    success = success,
                    purchaseId = purchaseId,
                    entitlements = entitlements,
                    errorMessage = errorMessage
                )
            )
        } catch (e: Exception) {
            if (config.enableLogging) {
                Log.e(TAG, "Failed to redeem token", e)
            }
            Result.failure(e)
        }
    }

    /**
     * Redeem immediately with bounded backoff and deliver the typed
     * outcome to the optional [delegate].
     */
    suspend fun redeemAndNotify(
        token: String,
        appUserId: String,
        deviceId: String? = null,
        delegate: SelraTorDelegate? = null
    ): RedemptionOutcome = withContext(Dispatchers.IO) {
        // The delegate is told before the first attempt, and it receives exactly one
        // onDidRedeemLink, whether the outcome is a success, a terminal reason or the final error.
        delegate?.onWillRedeemLink(token)
        val maxAttempts = 6
        var attempt = 0
        var lastError: Throwable? = null

        while (attempt < maxAttempts) {
            attempt++
            val result = redeemToken(token, appUserId, deviceId)
            // Success and the recognised reasons (Expired, AlreadyRedeemed, UserMismatch, Invalid)
            // return at once. A thrown failure and an unrecognised server error both fall through
            // and are retried.
            result.fold(
                onSuccess = { rr ->
                    val outcome = if (rr.success) {
                        RedemptionOutcome.Success(rr)
                    } else {
                        // Business error — classify into a presentable reason.
                        classifyTerminal(rr.errorMessage)
                    }
                    if (outcome !is RedemptionOutcome.Error) {
                        delegate?.onDidRedeemLink(outcome)
                        return@withContext outcome
                    }
                    lastError = outcome.cause
                },
                onFailure = { lastError = it }
            )
            // The backoff comes from the attempt count: attempt 3 waits 250 × 2² = 1000 ms. The
            // 8000 ms cap would only take effect at attempt 7, which six attempts never reach.
            // There is no wait after the sixth attempt.
            if (attempt < maxAttempts) {
                // Retry the TRANSIENT failure with exponential backoff
                // (250ms, 500ms, 1s, 2s, 4s ≈ <10s total).
                delay((250L * (1L shl (attempt - 1))).coerceAtMost(8000L))
            }
        }

        // Only the last failure is kept. If it were ever null, a generic exception stands in so
        // the delegate still gets a cause.
        val terminal = RedemptionOutcome.Error(lastError ?: Exception("Redemption failed"))
        delegate?.onDidRedeemLink(terminal)
        terminal
    }

    private fun classifyTerminal(errorMessage: String?): RedemptionOutcome {
        val msg = errorMessage ?: ""
        // Checks run in order and the first substring match wins. For example, "Token invalid or
        // expired" becomes Expired, not Invalid. A null or blank message becomes Error("Unknown
        // error").
        return when {
            msg.contains("expired", ignoreCase = true) -> RedemptionOutcome.Expired
            msg.contains("already been redeemed", ignoreCase = true) -> RedemptionOutcome.AlreadyRedeemed
            msg.contains("not belong", ignoreCase = true) -> RedemptionOutcome.UserMismatch
            msg.contains("invalid", ignoreCase = true) -> RedemptionOutcome.Invalid
            else -> RedemptionOutcome.Error(Exception(msg.ifBlank { "Unknown error" }))
        }
    }

    /**
     * Handle a deep link callback from web checkout.
     */
    fun handleDeepLink(uri: Uri): DeepLinkResult? {
        if (uri.scheme != CUSTOM_URL_SCHEME) return null

        return when (uri.host) {
            "checkout" -> handleCheckoutCallback(uri)
            "redeem" -> handleRedemptionDeepLink(uri)
            else -> null
        }
    }

    private fun handleCheckoutCallback(uri: Uri): DeepLinkResult {
        // A link counts as a success if any path segment equals "success", not only the first one.
        val isSuccess = uri.pathSegments.contains("success")
        val token = uri.getQueryParameter("token")
        val sessionId = uri.getQueryParameter("session_id")

        // A success path without a token is treated as a cancellation, so callers never receive a
        // CheckoutSuccess with a null token.
        return if (isSuccess && token != null) {
            DeepLinkResult.CheckoutSuccess(token, sessionId)
        } else {
            DeepLinkResult.CheckoutCancelled
        }
    }

    private fun handleRedemptionDeepLink(uri: Uri): DeepLinkResult? {
        // A redeem link without a token returns null, the same result handleDeepLink gives for an
        // unrecognised link.
        val token = uri.getQueryParameter("token") ?: return null
        return DeepLinkResult.RedemptionToken(token)
    }

    private fun openCustomTab(context: Context, url: String) {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .build()

        // The caller's Context is used to launch the tab. This runs on the main thread because
        // purchaseViaWeb switches there before calling it.
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }
}
