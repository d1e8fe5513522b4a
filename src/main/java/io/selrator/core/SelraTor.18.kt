package io.selrator.core

import android.app.Activity
import android.content.Context
import android.util.Log
import io.selrator.core.models.PaywallInfo
import io.selrator.managers.PlacementResult
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// This file holds the last part of the SelraTor object: private helpers for event routing,
// paywall presentation results, subscription upgrade analytics, and the nested cache,
// placement and web view pool types. Members declared in other parts and used here:
//   private fun isInternalLifecycleEvent(type: String): Boolean
//   fun getDelegate(): SelraTorDelegate?
object SelraTor {

    /**
     * Nullable until set; onSurveyEvent returns early and routes nothing while this is null.
     */
    internal var container: DependencyContainer? = null

    /**
     * Held weakly, so get() can return null once the activity is gone. Both event handlers then
     * drop the event without any log.
     */
    internal var currentActivity: WeakReference<Activity>? = null

    @Volatile
    private var _isPaywallPresented: Boolean = false

    // =========================================================================
    // Event Bus Routing
    // =========================================================================

    /** Handles an open_paywall action event by opening the paywall for its placement. */
    private fun onPaywallOpenEvent(event: SelraTorEventBus.Event) {
        // The safe casts turn a missing key, or a value that is not a String, into null instead of
        // throwing, which makes the check below fail quietly.
        val actionType  = event.properties["action_type"] as? String
        val placementId = event.properties["placement_id"] as? String

        // Both conditions must hold. Any other action_type, or a missing placement_id, ignores the
        // event with no log.
        if (actionType == "open_paywall" && placementId != null) {
            Log.d("SelraTor", "[EventBus] Auto-routing notification to paywall: $placementId")
            // Open the paywall on the current activity, if there is one
            val activity = currentActivity?.get()
            if (activity != null) {
                // MainScope runs on the main dispatcher, so openPaywallFromEvent is called on the
                // UI thread whatever thread emitted the event.
                MainScope().launch {
                    openPaywallFromEvent(placementId, activity)
                }
            }
        }
    }

    /** Forwards every non-lifecycle event to the survey presenter for event-triggered surveys. */
    private fun onSurveyEvent(event: SelraTorEventBus.Event) {
        // Skip internal lifecycle noise.
        if (isInternalLifecycleEvent(event.type)) return

        // Each of these three elvis returns ends routing silently. Event-triggered surveys
        // therefore need a container, a survey presenter and a live activity.
        val container = container ?: return
        val presenter = container.surveyPresenter ?: return
        val activity = currentActivity?.get() ?: return

        // Exceptions from registerEvent are logged as warnings and swallowed, so a survey failure
        // never propagates to whoever emitted the event.
        try {
            presenter.registerEvent(event.type, activity, event.properties)
        } catch (e: Exception) {
            Log.w("SelraTor", "Survey event-trigger routing failed for '${event.type}': ${e.message}")
        }
    }

    /**
     * Runs in a fixed order: willDismissPaywall, the branch for the result, onFinish,
     * didDismissPaywall, the PaywallClose event, and finally the flag reset. For example,
     * Purchased gives onDismiss, onPaywallDismissed, a paywall_dismissed emit, onFinish(id, true),
     * then didDismissPaywall with PURCHASE_COMPLETED.
     */
    private fun onPaywallPlacementResult(
        paywallInfo: PaywallInfo,
        presentationHandler: PaywallPresentationHandler?,
        paywallId: String,
        result: PlacementResult,
    ) {
        // Notify delegate that paywall will be dismissed
        getDelegate()?.willDismissPaywall(paywallInfo)

        // Purchased, Dismissed and every other non-Error result do the same three dismissal steps.
        // Error only forwards result.exception to onError, so no onPaywallDismissed call or
        // paywall_dismissed event follows it.
        when (result) {
            is PlacementResult.Purchased -> {
                presentationHandler?.onDismiss?.invoke(paywallId)
                getDelegate()?.onPaywallDismissed(paywallId)
                SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to paywallId))
            }
            is PlacementResult.Dismissed -> {
                presentationHandler?.onDismiss?.invoke(paywallId)
                getDelegate()?.onPaywallDismissed(paywallId)
                SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to paywallId))
            }
            is PlacementResult.Error -> {
                presentationHandler?.onError?.invoke(result.exception)
            }
            else -> {
                presentationHandler?.onDismiss?.invoke(paywallId)
                getDelegate()?.onPaywallDismissed(paywallId)
                SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to paywallId))
            }
        }

        // Called for every result, Error included, and always passes true.
        presentationHandler?.onFinish?.invoke(paywallId, true)

        // Modern delegate API with paywall info and close reason
        val closeReason = if (result is PlacementResult.Purchased) {
            PaywallCloseReason.PURCHASE_COMPLETED
        } else {
            PaywallCloseReason.MANUAL_CLOSE
        }

        // copy builds a new PaywallInfo with the close reason set. willDismissPaywall above
        // received the instance as passed in.
        val closedPaywallInfo = paywallInfo.copy(closeReason = closeReason)
        getDelegate()?.didDismissPaywall(closedPaywallInfo)
        getDelegate()?.handleSelraTorEvent(SelraTorEvent.PaywallClose(closedPaywallInfo, closeReason))

        // Cleared only after every callback has run, so code inside those callbacks still reads
        // the flag as true.
        _isPaywallPresented = false
    }

    /**
     * Translates a register result into handler and delegate callbacks. Entitled becomes a skip,
     * Error becomes a failed load plus a skip, and every other result counts as a presentation.
     */
    private fun onRegisterPlacementResult(
        presentationHandler: PaywallPresentationHandler,
        placementId: String,
        result: PlacementResult,
    ) {
        when (result) {
            is PlacementResult.Entitled -> {
                // The handler and the delegate both get USER_HAS_ENTITLEMENT; no loading-state
                // change is reported for this case.
                presentationHandler.onSkip?.invoke(SkipReason.USER_HAS_ENTITLEMENT)
                getDelegate()?.onPaywallSkipped(placementId, SkipReason.USER_HAS_ENTITLEMENT)
            }
            is PlacementResult.Error -> {
                // FAILED is reported before onError, and the delegate sees SkipReason.ERROR
                // instead of a presentation.
                presentationHandler.onLoadingStateChange?.invoke(PaywallLoadingState.FAILED)
                presentationHandler.onError?.invoke(result.exception)
                getDelegate()?.onPaywallSkipped(placementId, SkipReason.ERROR)
            }
            else -> {
                // Any result other than Entitled or Error reaches here, so READY and onPresent
                // always come before any dismissal callbacks.
                presentationHandler.onLoadingStateChange?.invoke(PaywallLoadingState.READY)
                presentationHandler.onPresent?.invoke(placementId)
                getDelegate()?.onPaywallPresented(placementId)

                // The paywall has already closed: report the dismissal as well
                if (result is PlacementResult.Purchased ||
                    result is PlacementResult.Dismissed ||
                    result is PlacementResult.Restored
                ) {
                    presentationHandler.onDismiss?.invoke(placementId)
                    presentationHandler.onFinish?.invoke(placementId, true)
                    getDelegate()?.onPaywallDismissed(placementId)
                    SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to placementId))
                }
            }
        }
    }

    // =========================================================================
    // Internal Helpers
    // =========================================================================

    private fun onProductSelection(callback: (Int) -> Unit, value: Int) {
        // Calls the callback with the value unchanged, on the caller's thread.
        callback(value)
    }

    /**
     * isDowngrade picks only the delegate method. The bus event name and analytics name come from
     * the caller, so one helper serves both directions. The delegate receives the raw nullable
     * hint, while both maps turn a null hint into "".
     */
    private fun emitUpgradeSubscriptionStarted(
        isDowngrade: Boolean,
        currentProductIdHint: String?,
        newProductId: String,
        startedEvent: String,
        startedAnalyticsName: String,
    ) {
        if (isDowngrade) {
            getDelegate()?.onDowngradeSubscriptionStarted(
                currentProductIdHint = currentProductIdHint,
                newProductId = newProductId,
            )
        } else {
            getDelegate()?.onUpgradeSubscriptionStarted(
                currentProductIdHint = currentProductIdHint,
                newProductId = newProductId,
            )
        }

        // The bus emit happens before the analytics callback, and both carry identical property
        // maps.
        SelraTorEventBus.emit(
            startedEvent,
            mapOf(
                "current_product_id" to (currentProductIdHint ?: ""),
                "new_product_id" to newProductId,
            ),
        )
        getDelegate()?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = startedAnalyticsName,
                properties = mapOf(
                    "current_product_id" to (currentProductIdHint ?: ""),
                    "new_product_id" to newProductId,
                ),
            ),
        )
    }

    /**
     * Mirrors emitUpgradeSubscriptionStarted with the same delegate choice and call order, and
     * adds an error entry. A SelraTorError with a null message is recorded as "".
     */
    private fun emitUpgradeSubscriptionFailed(
        isDowngrade: Boolean,
        currentProductIdHint: String?,
        newProductId: String,
        failedEvent: String,
        failedAnalyticsName: String,
        error: SelraTorError,
    ) {
        if (isDowngrade) {
            getDelegate()?.onDowngradeSubscriptionFailed(
                currentProductIdHint = currentProductIdHint,
                newProductId = newProductId,
                error = error,
            )
        } else {
            getDelegate()?.onUpgradeSubscriptionFailed(
                currentProductIdHint = currentProductIdHint,
                newProductId = newProductId,
                error = error,
            )
        }

        SelraTorEventBus.emit(
            failedEvent,
            mapOf(
                "current_product_id" to (currentProductIdHint ?: ""),
                "new_product_id" to newProductId,
                "error" to (error.message ?: ""),
            ),
        )
        getDelegate()?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = failedAnalyticsName,
                properties = mapOf(
                    "current_product_id" to (currentProductIdHint ?: ""),
                    "new_product_id" to newProductId,
                    "error" to (error.message ?: ""),
                ),
            ),
        )
    }

    // =========================================================================
    // Nested Types
    // =========================================================================

    /** Interface for CacheManager. */
    interface CacheManagerInterface {
        fun configure(config: SelraTorConfig)
        fun clearAll()
        fun checkForRendererUpdateAsync(apiKey: String)
        /**
         * Returns a File handle, unlike the paywall, survey and asset getters, which return the
         * cached content itself.
         */
        fun getCachedRenderer(): File?
        fun getCachedPaywall(identifier: String): String?
        fun cachePaywall(identifier: String, json: String)
        fun clearPaywallCaches()
        /**
         * These survey members have no-op defaults. An implementation that does not override them
         * returns null on every lookup and stores nothing.
         */
        fun getCachedSurvey(surveyId: String): String? = null
        fun cacheSurvey(surveyId: String, json: String) {}
        fun clearSurveyCaches() {}
        fun cacheAsset(url: String, bytes: ByteArray)
        fun getCachedAsset(url: String): ByteArray?
        /** Applies a new cache configuration. */
        fun updateCacheConfig(config: CacheConfig) {}
        /** Warms the survey cache in the background. */
        fun warmSurveyCacheAsync(apiKey: String) {}
        /** Age in ms of a cached paywall entry. Null when not cached. */
        fun getCachedPaywallAgeMs(identifier: String): Long? = null
    }

    /** Interface for WebViewPoolManager. */
    interface WebViewPoolManagerInterface {
        /**
         * Readiness is reported through onReady instead of a return value. isPreloaded looks up by
         * paywallId, not placementId.
         */
        fun initialize(
            context: Context,
            placements: List<PlacementConfig>,
            apiKey: String,
            onReady: () -> Unit,
        )
        fun isPreloaded(paywallId: String): Boolean
        fun releaseAll()
    }

    /** Placement preload configuration. */
    data class PlacementConfig(
        val placementId: String,
        val paywallId: String,
        val preloadPriority: PreloadPriority,
        val isImmediate: Boolean = false,
    )

    /**
     * PlacementConfig keeps this priority and its isImmediate flag as separate fields. isImmediate
     * defaults to false even when the priority is IMMEDIATE.
     */
    enum class PreloadPriority { IMMEDIATE, HIGH, LOW }
}
