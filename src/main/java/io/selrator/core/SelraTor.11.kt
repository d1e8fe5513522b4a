/*
 * Exposes a single app-wide entry point for billing, surveys and background receipt syncing, with
 * every call reaching shared services through the nullable `container`. Until `container` is set,
 * most calls quietly do nothing or return a fallback such as null or 0. Backgrounding the app
 * releases preloaded paywall WebViews and queues a network-bound receipt sync through WorkManager.
 * Purchases first resolve the product ID, then hand a lambda to `executePurchase`; that lambda
 * picks a richer call when the controller is an `InternalPurchaseController`.
 */
package io.selrator.core

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.selrator.core.models.GoogleReplacementMode
import io.selrator.core.survey.SurveyManager
import io.selrator.core.survey.SurveyPresenter
import io.selrator.managers.SubscriptionManagementHelper
import java.util.concurrent.TimeUnit

object SelraTor {

    // MARK: - Properties

// Dependency container
    internal var container: DependencyContainer? = null

    // Current user ID, used when no customer ID is passed explicitly
    private var currentUserId: String? = null

    // MARK: - WebView Pool

    /**
     * Interface for the WebView pool manager used to preload paywalls.
     */
    interface WebViewPoolManagerInterface {
        fun initialize(
            context: Context,
            placements: List<PlacementConfig>,
            apiKey: String,
            onReady: () -> Unit
        )
        fun isPreloaded(paywallId: String): Boolean
        fun releaseAll()
    }

    // MARK: - Background Lifecycle

    /**
     * Called when the app transitions to background.
     * Releases the WebView pool and schedules a WorkManager job to sync receipts.
     */
    internal fun onAppBackgrounded() {
        // The container, the pool manager and the context are each optional, so any missing link
        // skips only its own step.
        container?.webViewPoolManager?.releaseAll()
        // `== true` treats a missing config the same as logging turned off.
        if (container?.config?.enableLogging == true) {
            Log.d("SelraTor", "App backgrounded — WebView pool released")
        }
        container?.context?.let { scheduleBackgroundSync(it) }
    }

    /**
     * Uses `REPLACE` under one fixed name, so repeated backgrounding cancels any pending sync and
     * keeps only the newest request. The job waits until the device has a connected network.
     */
    private fun scheduleBackgroundSync(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<ReceiptSyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "selrator_receipt_sync",
                    ExistingWorkPolicy.REPLACE,
                    request
                )
        } catch (e: Exception) {
            if (container?.config?.enableLogging == true) {
                Log.w("SelraTor", "Failed to schedule background receipt sync: ${e.message}")
            }
        }
    }

    /**
     * Runs hourly with `KEEP`, so a periodic job already queued under this name stays as it is and
     * this request is dropped. Unlike the one-time sync, its log call also passes the exception so
     * the stack trace is kept.
     */
    private fun schedulePeriodicSync(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<ReceiptSyncWorker>(
                1, TimeUnit.HOURS
            ).setConstraints(constraints).build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    "selrator_periodic_receipt_sync",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
        } catch (e: Exception) {
            if (container?.config?.enableLogging == true) {
                Log.w("SelraTor", "Failed to schedule periodic receipt sync: ${e.message}", e)
            }
        }
    }

    // MARK: - Survey Manager Access

    /**
     * The survey presenter, or null if SelraTor hasn't been configured yet.
     */
    @JvmStatic
    val surveyPresenter: SurveyPresenter?
        get() = container?.surveyPresenter

    /**
     * Matches by prefix, plus one exact name. "paywall_shown" and "$identify" match, while
     * "paywall" does not, because the prefix requires the underscore.
     */
    private fun isInternalLifecycleEvent(eventType: String): Boolean =
        eventType.startsWith("$") ||
        eventType.startsWith("paywall_") ||
        eventType.startsWith("purchase_") ||
        eventType.startsWith("survey_") ||
        eventType.startsWith("inapp_message_") ||
        eventType.startsWith("subscription_") ||
        eventType.startsWith("manage_subscriptions_") ||
        eventType.startsWith("request_refund_") ||
        eventType.startsWith("upgrade_subscription_") ||
        eventType.startsWith("downgrade_subscription_") ||
        eventType.startsWith("notification_") ||
        eventType.startsWith("ab_variant_") ||
        eventType.startsWith("virtual_currency_") ||
        eventType.startsWith("journey_") ||
        eventType.startsWith("feature_flags_") ||
        eventType == "present_feedback_widget"

    /**
     * Arm event-triggered surveys for the given customer (falling back to the current user).
     * Returns 0 if SelraTor hasn't been configured yet.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun armEventTriggeredSurveys(
        customerId: String? = null,
        anonymousId: String? = null
    ): Int {
        // If `customerId` is null and `currentUserId` is "u1", surveys are armed for "u1". A
        // missing container or presenter gives 0 rather than null.
        return container?.surveyPresenter?.armEventTriggeredSurveys(
            customerId = customerId ?: currentUserId,
            anonymousId = anonymousId
        ) ?: 0
    }

    /**
     * The survey manager, or null if SelraTor hasn't been configured yet.
     */
    @JvmStatic
    val surveyManager: SurveyManager?
        get() = container?.surveyManager

    /**
     * Open the store's subscription management page, optionally for [subscriptionId].
     * Fires the [SelraTorDelegate.onManageSubscriptionsOpened] callback and a
     * manage_subscriptions_opened event.
     */
    @JvmStatic
    fun showManageSubscriptions(activity: Activity, subscriptionId: String? = null) {
        // The delegate callback, the bus event and the analytics event all fire before the store
        // page opens, and they fire whether or not that page opens.
        delegate?.onManageSubscriptionsOpened()
        SelraTorEventBus.emit(
            "manage_subscriptions_opened",
            mapOf("subscription_id" to (subscriptionId ?: ""))
        )
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                "manage_subscriptions_opened",
                mapOf("subscription_id" to (subscriptionId ?: ""))
            )
        )
        SubscriptionManagementHelper.showManageSubscriptions(activity, subscriptionId = subscriptionId)
    }

    @JvmStatic
    suspend fun purchase(activity: Activity, productId: String, offerToken: String): PurchaseResult {
        // Both the log and the purchase use the resolved ID, not the caller's input.
        val resolvedProductId = resolveStoreProductId(productId)
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(activity, productId, offerToken) — input='$productId' resolved='$resolvedProductId'")
        return executePurchase(resolvedProductId) { controller ->
            if (controller is InternalPurchaseController) {
                controller.purchase(activity, resolvedProductId, offerToken = offerToken)
            } else {
                controller.purchase(resolvedProductId)
            }
        }
    }

    /**
     * Upgrade, downgrade, or crossgrade a subscription using a Google Play purchase token.
     *
     * @param activity The calling activity
     * @param newProductId New SelraTor product ID to purchase
     * @param oldPurchaseToken Google Play purchase token of the existing subscription
     * @param replacementMode GoogleReplacementMode (default IMMEDIATE_WITH_TIME_PRORATION)
     * @return PurchaseResult
     */
    @JvmStatic
    suspend fun upgradeSubscriptionWithToken(
        activity: Activity,
        newProductId: String,
        oldPurchaseToken: String,
        replacementMode: GoogleReplacementMode = GoogleReplacementMode.IMMEDIATE_WITH_TIME_PRORATION
    ): PurchaseResult {
        val resolvedNewProductId = resolveStoreProductId(newProductId)
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.upgradeSubscriptionWithToken — input='$newProductId' resolved='$resolvedNewProductId', mode=$replacementMode")
        // The upgrade goes through the same `executePurchase` path as a normal purchase, keyed by
        // the resolved new product ID.
        return executePurchase(resolvedNewProductId) { controller ->
            if (controller is InternalPurchaseController) {
                controller.purchaseUpgrade(activity, resolvedNewProductId, oldPurchaseToken, replacementMode)
            } else {
                controller.purchase(resolvedNewProductId)
            }
        }
    }

}
