package io.selrator.core

import android.app.Activity
import io.selrator.core.models.ProductType
import io.selrator.core.models.StoreProduct
import io.selrator.managers.DeviceIdentifierManager
import io.selrator.managers.DeviceIdentifiers
import io.selrator.managers.PlacementResult
import kotlin.jvm.JvmStatic

object SelraTor {

    internal var container: DependencyContainer? = null

    /**
     * Set the Android push notification device token.
     */
    @JvmStatic
    suspend fun setDeviceToken(token: String): Result<Unit> {
        return requireConsentResult("setDeviceToken").fold(
            onSuccess = { requireContainer().customerManager.setDeviceToken(token) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the media source attribution.
     */
    @JvmStatic
    suspend fun setMediaSource(source: String): Result<Unit> {
        return requireConsentResult("setMediaSource").fold(
            onSuccess = { requireContainer().customerManager.setMediaSource(source) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the campaign attribution.
     */
    @JvmStatic
    suspend fun setCampaign(campaign: String): Result<Unit> {
        return requireConsentResult("setCampaign").fold(
            onSuccess = { requireContainer().customerManager.setCampaign(campaign) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the ad group attribution.
     */
    @JvmStatic
    suspend fun setAdGroup(adGroup: String): Result<Unit> {
        return requireConsentResult("setAdGroup").fold(
            onSuccess = { requireContainer().customerManager.setAdGroup(adGroup) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the creative attribution.
     */
    @JvmStatic
    suspend fun setCreative(creative: String): Result<Unit> {
        return requireConsentResult("setCreative").fold(
            onSuccess = { requireContainer().customerManager.setCreative(creative) },
            onFailure = { Result.failure(it) },
        )
    }

    // ----- Product Queries -----

    /**
     * Fetch store products for the given product IDs.
     * Returns a map keyed by product ID.
     */
    @JvmStatic
    suspend fun getProducts(productIds: List<String>, type: ProductType): Map<String, StoreProduct> {
        val purchaseManager = requireContainer().purchaseManager
        val products = purchaseManager.fetchStoreProducts(productIds, type)
        return products.associateBy { it.productId }
    }

    // ----- Proxy URL -----

    /**
     * Set an optional proxy URL for all API calls.
     * Set to null to clear it.
     */
    @JvmStatic
    fun setProxyURL(url: String?) {
        SelraTorConfig.proxyURL = url
    }

    /**
     * Get the current proxy URL, or null if not set.
     */
    @JvmStatic
    fun getProxyURL(): String? = SelraTorConfig.proxyURL

    // ----- Device Identifiers -----

    /**
     * Collect the device identifiers.
     *
     * @return A [DeviceIdentifiers] instance.
     * @throws IllegalStateException if the SDK has not been configured yet.
     */
    @JvmStatic
    suspend fun collectDeviceIdentifiers(): DeviceIdentifiers {
        val ctx = container?.context
            ?: throw IllegalStateException("SelraTor SDK not configured.")
        return DeviceIdentifierManager.collect(ctx)
    }

    // =========================================================================
    // MARK: - Placement Registration
    // =========================================================================

    /**
     * Register interest in a placement and receive the result via a callback.
     */
    @JvmStatic
    suspend fun register(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        handler: (PlacementResult) -> Unit,
    ) {
        val dc = container
        if (dc == null) {
            handler(PlacementResult.Error(Exception("SelraTor SDK not configured.")))
            return
        }
        dc.placementManager.register(placementId, activity, params, handler)
    }

    /**
     * Register a feature-gated placement. Only logs a warning if the SDK
     * is not configured.
     */
    @JvmStatic
    suspend fun registerFeature(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        onFeatureUnlocked: () -> Unit,
    ) {
        val dc = container
        if (dc == null) {
            SelraTorLogger.w(
                "Placement",
                "registerFeature('$placementId') \u2014 SelraTor SDK not configured.",
            )
            return
        }
        dc.placementManager.registerFeature(placementId, activity, params, onFeatureUnlocked)
    }

    /**
     * Register interest in a placement and receive loading state updates via a
     * [PaywallPresentationHandler].
     */
    @JvmStatic
    suspend fun register(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        presentationHandler: PaywallPresentationHandler,
    ) {
        presentationHandler.onLoadingStateChange?.invoke(PaywallLoadingState.LOADING)

        register(placementId, activity, params) { result ->
            when (result) {
                is PlacementResult.NoResult -> {
                    presentationHandler.onLoadingStateChange?.invoke(
                        PaywallLoadingState.READY,
                    )
                }
                is PlacementResult.Unavailable -> {
                    presentationHandler.onLoadingStateChange?.invoke(
                        PaywallLoadingState.IDLE,
                    )
                }
                is PlacementResult.Error -> {
                    // Log the error, set IDLE to not hang the spinner
                    SelraTorLogger.e(
                        "Placement",
                        "Error for '$placementId': ${result.error.message}",
                    )
                    presentationHandler.onLoadingStateChange?.invoke(
                        PaywallLoadingState.IDLE,
                    )
                }
                is PlacementResult.Content -> {
                    presentationHandler.onLoadingStateChange?.invoke(
                        PaywallLoadingState.READY,
                    )
                }
                else -> {
                    presentationHandler.onLoadingStateChange?.invoke(
                        PaywallLoadingState.READY,
                    )
                }
            }

            presentationHandler.onPresentPlacement?.invoke(result)
        }
    }

    /**
     * Check synchronously whether the user has feature access for a placement.
     * Returns true if entitled or if the SDK is not yet configured.
     */
    @JvmStatic
    fun hasAccessForPlacement(placementId: String): Boolean {
        val dc = container ?: return true
        return dc.placementManager?.hasAccess(placementId) ?: true
    }

    // ----- Product Selection State -----

    /**
     * Get the selected product index for a paywall element.
     * Convenience wrapper using the canonical `"element:<id>.selectedIndex"` key
     * format. For custom key formats, use [ProductSelectionBridge].
     */
    @JvmStatic
    fun getSelectedProductIndex(componentId: String): Int? {
        val key = "element:${componentId}.selectedIndex"
        return ProductSelectionBridge.getState(key)
    }

    /**
     * Set the selected product index for a paywall element.
     */
    @JvmStatic
    fun setSelectedProductIndex(componentId: String, index: Int) {
        val key = "element:${componentId}.selectedIndex"
        ProductSelectionBridge.setState(key, index)
    }

    /**
     * Subscribe to selection changes for a paywall element.
     */
    @JvmStatic
    fun onProductSelectionChange(componentId: String, callback: (Int) -> Unit): () -> Unit {
        val key = "element:${componentId}.selectedIndex"
        return ProductSelectionBridge.subscribe(key) { value ->
            callback(value)
        }
    }

    // ----- Purchase Sync -----

    /**
     * Synchronize all active purchases with the SelraTor backend.
     */
    @JvmStatic
    suspend fun syncPurchases(): Int {
        return container?.purchaseManager?.syncPurchases() ?: 0
    }

}
