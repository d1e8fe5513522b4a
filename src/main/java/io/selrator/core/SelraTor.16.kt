/*
 * Exposes the SDK's public calls from one singleton that shares a coroutine scope, a nullable
 * dependency container and a cached subscription status. The identity setters check consent, then
 * pass a one-entry attribution map to the container's customer manager. The observe calls report
 * purchases run outside the SDK to the delegate as callbacks and analytics events; a completed
 * purchase also starts a background status refresh. Consume and the presentation check use the
 * container's purchase and placement managers and return errors instead of throwing when the
 * container is null.
 */
package io.selrator.core

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

object SelraTor {
    /**
     * SupervisorJob keeps the scope alive when one launched refresh fails, so later launches still
     * run; Dispatchers.IO suits network and disk work.
     */
    private var sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until set; consume and getPresentationResult check it themselves and return an
     * error value rather than throwing.
     */
    internal var container: DependencyContainer? = null
    /**
     * Starts as UNKNOWN, so getPresentationResult never short-circuits on it until an ACTIVE or
     * TRIAL value is stored.
     */
    private val _subscriptionStatus = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.UNKNOWN)

    /**
     * Set the PostHog distinct ID for identity tracking.
     *
     * @param id The PostHog distinct ID
     */
    @JvmStatic
    suspend fun setPosthogDistinctID(id: String): Result<Unit> {
        // onFailure is inline, so this return leaves the whole method and no attribution is sent
        // when consent is missing; the container is looked up only after consent passes.
        requireConsentResult("setPosthogDistinctID").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        // Each setter sends a single key, for example {"posthogDistinctId": id}, so one call
        // carries one attribute.
        val updates = mapOf("posthogDistinctId" to id)
        return customerManager.setAttribution(updates)
    }

    /**
     * Set the Braze ID for identity tracking.
     *
     * @param id The Braze user identifier
     */
    @JvmStatic
    suspend fun setBrazeID(id: String): Result<Unit> {
        requireConsentResult("setBrazeID").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        val updates = mapOf("brazeId" to id)
        return customerManager.setAttribution(updates)
    }

    /**
     * Set the Airbridge device ID for identity tracking.
     *
     * @param id The Airbridge device identifier
     */
    @JvmStatic
    suspend fun setAirbridgeDeviceID(id: String): Result<Unit> {
        requireConsentResult("setAirbridgeDeviceID").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        val updates = mapOf("airbridgeId" to id)
        return customerManager.setAttribution(updates)
    }

    /**
     * Set the push token for identity tracking.
     *
     * @param token The push notification token
     */
    @JvmStatic
    suspend fun setPushToken(token: String): Result<Unit> {
        requireConsentResult("setPushToken").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        val updates = mapOf("pushToken" to token)
        return customerManager.setAttribution(updates)
    }

    /**
     * Notify SelraTor that an external purchase flow has started.
     */
    @JvmStatic
    fun observePurchaseStart(productId: String) {
        // Both delegate calls use safe calls, so with no delegate set the notification is silently
        // dropped.
        delegate?.onPurchaseStarted(productId)
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                eventName = "purchase_started",
                properties = mapOf(
                    "product_id" to productId,
                    "source" to "external",
                ),
            ),
        )
    }

    /**
     * Notify SelraTor that an external purchase completed successfully.
     * The subscription status is refreshed afterwards.
     */
    @JvmStatic
    fun observePurchaseResult(productId: String, orderId: String?) {
        // orderId may be null and the third field is always null here, since external purchases
        // report no further detail.
        val transaction = TransactionInfo(orderId, productId, null)
        delegate?.onPurchaseCompleted(productId, transaction)
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                eventName = "purchase_completed",
                properties = mapOf(
                    "product_id" to productId,
                    "source" to "external",
                ),
            ),
        )

        // The refresh runs in the background and this method returns first, so a presentation
        // check made right after may still see the old status.
        sdkScope.launch {
            refreshSubscriptionStatus()
        }
    }

    /**
     * Notify SelraTor that an external purchase failed.
     */
    @JvmStatic
    fun observePurchaseError(productId: String, error: String) {
        // The raw error text is wrapped in SelraTorError.Unknown and also sent as the "error"
        // analytics property.
        delegate?.onPurchaseFailed(productId, SelraTorError.Unknown(error))
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                eventName = "purchase_failed",
                properties = mapOf(
                    "product_id" to productId,
                    "error" to error,
                    "source" to "external",
                ),
            ),
        )
    }

    /**
     * Consume a purchase by its purchase token.
     * Failures are logged and returned as a failed [Result].
     *
     * @param purchaseToken The purchase token to consume
     */
    @JvmStatic
    suspend fun consume(purchaseToken: String): Result<Unit> {
        // Unlike the identity setters, this reads the field directly and returns a failure rather
        // than throwing when unconfigured.
        val container = container ?: return Result.failure(
            IllegalStateException("SelraTor SDK not configured.")
        )
        return try {
            container.purchaseManager.consumePurchase(purchaseToken)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("SelraTor", "consume() failed: ${e.message}")
            Result.failure(e)
        }
    }

    // Country of the default locale, or null when it is blank or cannot be read.
    @JvmStatic
    val storefrontCountryCode: String?
        get() = try {
            // For a locale such as en_US this gives "US"; a locale with an empty country gives
            // null.
            Locale.getDefault().country.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.w("SelraTor", "Failed to resolve storefront country code", e)
            null
        }

    // =====================
    // Presentation API
    // =====================

    /**
     * Determines whether a paywall should be presented for the given placement.
     *
     * Returns [PresentationResult.UserSubscribed] if the user has an active or
     * trial subscription, or if the placement's entitlement is already satisfied.
     * Returns [PresentationResult.Holdout] if the user is in the holdout group
     * for this placement. Returns [PresentationResult.NoPaywall] if no paywall
     * is configured for the placement. Returns [PresentationResult.Error] if the
     * SDK is not configured, the placement cannot be resolved or the check fails.
     * Otherwise returns [PresentationResult.Paywall].
     *
     * @param placementId The placement identifier.
     * @return A [PresentationResult] indicating whether to show a paywall or skip presentation.
     */
    @JvmStatic
    suspend fun getPresentationResult(placementId: String): PresentationResult {
        val container = container
            ?: return PresentationResult.Error("SelraTor SDK not configured.")

        // Uses the cached status without a network call, so an ACTIVE or TRIAL user skips
        // placement evaluation entirely.
        val status = _subscriptionStatus.value
        if (status is SubscriptionStatus.ACTIVE ||
            status is SubscriptionStatus.TRIAL) {
            return PresentationResult.UserSubscribed
        }

        return try {
            // A null evaluation means the placement is unknown and yields Error, not NoPaywall.
            val evaluation = container.placementManager.evaluate(placementId)
                ?: return PresentationResult.Error("Placement could not be resolved: $placementId")

            // Branch order matters: holdout wins even when no paywall exists, and the entitlement
            // check runs only when a paywall is configured; comparing with true treats a null
            // result as not satisfied.
            when {
                evaluation.holdout -> PresentationResult.Holdout
                evaluation.paywallId == null -> PresentationResult.NoPaywall("No paywall configured for placement: $placementId")
                container.placementManager.entitlementSatisfied(placementId) == true -> PresentationResult.UserSubscribed
                else -> PresentationResult.Paywall
            }
        } catch (e: Exception) {
            // A thrown exception with a null message still yields a readable Error text.
            PresentationResult.Error(e.message ?: "Unknown error checking presentation result")
        }
    }
}
