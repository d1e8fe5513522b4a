/*
 * SelraTor is a singleton facade that reaches the SDK's managers through a `container` set
 * elsewhere, so that container must exist before any call here. presentPaywall fetches a paywall
 * through the paywall manager and notifies the delegate. It then hands display to a registered UI
 * presenter, or starts a WebView activity looked up by class name, and reports the outcome to the
 * handler, the delegate, analytics and the event bus. getPaywall fetches the same way and returns
 * the configuration itself. The purchase overloads check for a custom product, resolve the ID, and
 * run executePurchase with a lambda that picks how the pipeline is called.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent
import android.util.Log
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.PaywallInfo
import io.selrator.core.models.PaywallOverrides
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * Public SDK facade. Delegates to the internal DependencyContainer.
 */
object SelraTor {

    // Internal: DependencyContainer set during configuration
    internal var container: DependencyContainer? = null

    // Internal: paywall presentation state
    @Volatile private var currentPresentationHandler: PaywallPresentationHandler? = null
    /**
     * Set to true at the start of every presentPaywall call and set back to false only in the UI
     * presenter's completion callback.
     */
    @Volatile private var _isPaywallPresented: Boolean = false
    /**
     * Overwritten by each presentPaywall call (presentationStyle "manual") and each successful
     * getPaywall call (presentationStyle "getPaywall").
     */
    private var latestPaywallInfo: PaywallInfo? = null

    // ----- Paywall -----

    /**
     * Fetches and presents a paywall by [paywallId].
     * Uses the registered UI presenter if there is one, otherwise falls back to the WebView paywall activity.
     * Returns `true` if the paywall was presented, `false` on error or if no presenter is available.
     */
    @JvmStatic
    suspend fun presentPaywall(
        paywallId: String,
        activity: Activity,
        params: Map<String, Any> = emptyMap(),
        handler: PaywallPresentationHandler? = null,
    ): Boolean {
        // Handler and flag are recorded before the container check, so they always reflect the
        // latest call, even one that fails at once.
        currentPresentationHandler = handler
        _isPaywallPresented = true

        val paywallInfo = PaywallInfo(
            id = paywallId,
            presentationStyle = "manual",
        )
        latestPaywallInfo = paywallInfo

        // With no container, only the handler's onError hears of it: no delegate or analytics
        // event is sent, and the call returns false.
        val dc = container ?: run {
            val error = IllegalStateException("SelraTor SDK not configured.")
            handler?.onError?.invoke(error)
            currentPresentationHandler = null
            return false
        }

        return try {
            val paywallManager = dc.paywallManager
            val paywallResult = paywallManager.fetchPaywall(paywallId)
            // The `return false` inside `run` leaves presentPaywall itself. If the fetch failed,
            // its exception is reported. If it succeeded with null, a "Paywall not found"
            // exception is built instead.
            val paywall = paywallResult.getOrNull()
                ?: run {
                    val error = paywallResult.exceptionOrNull() ?: Exception("Paywall not found: $paywallId")
                    handler?.onError?.invoke(error as Exception)
                    delegate?.onAnalyticsEvent(
                        SelraTorAnalyticsEvent(
                            "paywall_presentation_failed",
                            mapOf("paywall_id" to paywallId, "error" to (error.message ?: "")),
                        ),
                    )
                    return false
                }

            val placementMgr = dc.placementManager

            // Notify delegate
            delegate?.willPresentPaywall(paywallInfo)
            delegate?.handleSelraTorEvent(SelraTorEvent.PaywallOpen(paywallInfo))

            // Set loading
            handler?.onLoadingStateChange?.invoke(PaywallLoadingState.LOADING)

            // A presenter registered on the placement manager takes precedence, and the WebView
            // fallback is used only when it is null.
            val uiPresenter = placementMgr.paywallPresenter
            if (uiPresenter != null) {
                handler?.onLoadingStateChange?.invoke(PaywallLoadingState.READY)
                // The completion lambda runs when the presenter finishes. It clears the presented
                // flag and stored handler, then passes the presenter's result to onDismiss.
                // Success at 113 is reported as soon as invoke returns, without waiting for this
                // callback.
                uiPresenter.invoke(activity, paywallId, params) { result ->
                    // Presentation finished
                    _isPaywallPresented = false
                    currentPresentationHandler = null
                    handler?.onDismiss?.invoke(paywallInfo, result)
                    delegate?.didDismissPaywall(paywallInfo)
                    delegate?.onPaywallDismissed(paywallId)
                }
            } else {
                // Fallback to WebView activity
                try {
                    // The activity is loaded reflectively, so a missing class throws here and is
                    // caught at 104. The config sends the paywall ID as both id and name, with an
                    // empty components array.
                    val intent = Intent(activity, Class.forName("io.selrator.webview.WebViewPaywallActivity"))
                    intent.putExtra("paywall_config", JSONObject().apply {
                        put("id", paywallId)
                        put("name", paywallId)
                        put("components", JSONArray())
                    }.toString())
                    activity.startActivity(intent)
                    // READY is reported only after startActivity returns without throwing.
                    handler?.onLoadingStateChange?.invoke(PaywallLoadingState.READY)
                } catch (e: Exception) {
                    handler?.onLoadingStateChange?.invoke(PaywallLoadingState.FAILED)
                    handler?.onError?.invoke(
                        Exception("Paywall presenter not configured. Include selrator-compose or selrator-webview module."),
                    )
                    return false
                }
            }

            // Both presentation branches reach this point. Notifications go out in order: handler,
            // delegate callbacks, analytics, then the internal event bus.
            handler?.onPresent?.invoke(paywallId)

            // Notify delegate
            delegate?.onPaywallPresented(paywallId)
            delegate?.didPresentPaywall(paywallInfo)
            delegate?.onAnalyticsEvent(
                SelraTorAnalyticsEvent("paywall_presented", mapOf("paywall_id" to paywallId)),
            )

            // Emit internal event
            SelraTorEventBus.emit("paywall_presented", mapOf("paywall_id" to paywallId))
            true
        } catch (e: Exception) {
            handler?.onLoadingStateChange?.invoke(PaywallLoadingState.FAILED)
            handler?.onError?.invoke(e)
            delegate?.onAnalyticsEvent(
                SelraTorAnalyticsEvent(
                    "paywall_presentation_failed",
                    mapOf("paywall_id" to paywallId, "error" to (e.message ?: "")),
                ),
            )
            false
        }
    }

    /**
     * Resolves a placement to a fully-configured [PaywallConfiguration].
     * Thin wrapper over [PaywallManager.fetchPaywall].
     *
     * @param placementId Paywall or Placement ID
     * @param params Placement parameters (currently unused)
     * @param overrides Overrides applied to the returned configuration
     * @return Fully-configured paywall
     */
    @JvmStatic
    suspend fun getPaywall(
        placementId: String,
        params: Map<String, Any>? = null,
        overrides: PaywallOverrides? = null,
    ): PaywallConfiguration {
        // Unlike presentPaywall, failures here propagate to the caller instead of becoming a false
        // result.
        val dc = requireContainer()
        val paywallManager = dc.paywallManager
        val result = paywallManager.fetchPaywall(placementId)
        // A failed fetch rethrows its own exception. A null success throws "Paywall not found:
        // <placementId>".
        val paywall = result.getOrNull()
            ?: throw (result.exceptionOrNull() ?: Exception("Paywall not found: $placementId"))
        // Remember the resolved paywall
        latestPaywallInfo = PaywallInfo(
            id = placementId,
            name = paywall.name,
            presentationStyle = "getPaywall",
        )
        // Apply overrides if provided
        return if (overrides != null) {
            // copy returns a new configuration with only the overrides replaced. When overrides is
            // null, the fetched paywall is returned unchanged.
            paywall.copy(overrides = overrides)
        } else {
            paywall
        }
    }

    // ----- Direct product purchase (headless) -----
    //
    // For billing-required flows, prefer: SelraTor.purchase(activity, productId)

    /**
     * Executes a direct purchase without an Activity.
     * Resolves [productId] to a store product ID before purchasing.
     * For billing-required flows prefer SelraTor.purchase(activity, productId).
     *
     * @param productId Placement ID or direct store product ID
     * @return PurchaseResult
     */
    @JvmStatic
    suspend fun purchase(productId: String): PurchaseResult {
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(productId) — no Activity context")
        Log.w("SelraTor", "[BD-PURCHASE] ⚠️ Called without Activity. Use SelraTor.purchase(activity, productId) for billing flows.")
        // The resolved ID is captured once and used both for executePurchase and inside the
        // pipeline lambda.
        val resolved = resolveStoreProductId(productId)
        return executePurchase(resolved) { pipeline ->
            pipeline.purchase(resolved)
        }
    }

    /**
     * Executes a direct purchase by product ID.
     * If the identifier matches a custom product, it is purchased via purchase(product).
     * Otherwise the ID is resolved to a store product ID and the purchase is launched from the Activity.
     *
     * @param activity Activity context for billing flow
     * @param productId Custom product key, placement ID, or direct store product ID
     * @return PurchaseResult
     */
    @JvmStatic
    suspend fun purchase(activity: Activity, productId: String): PurchaseResult {
        // Custom products are purchased through purchase(product)
        val customProduct = container?.offeringManager?.customProduct(productId)
        // Custom products are checked before any ID resolution. If the container or offering
        // manager is null, this is null and the normal path runs.
        if (customProduct != null) {
            Log.d("SelraTor", "[BD-PURCHASE] '$productId' is a custom product → purchase(product)")
            return purchase(customProduct)
        }

        val resolved = resolveStoreProductId(productId)
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(activity, productId) — input='$productId' resolved='$resolved'")
        return executePurchase(resolved) { pipeline ->
            if (pipeline is InternalPurchaseController) {
                pipeline.purchase(activity, resolved)
            } else {
                pipeline.purchase(resolved)
            }
        }
    }
}
