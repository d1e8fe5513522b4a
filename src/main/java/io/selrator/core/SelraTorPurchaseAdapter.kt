package io.selrator.core

import io.selrator.core.models.EntitlementInfo

/**
 * Purchase adapter interface for the headless SDK.
 * Implement this to integrate a payment provider.
 */
interface SelraTorPurchaseAdapter : PurchaseController {

    /**
     * Called when the user identity changes so the adapter can update its identity mapping.
     * Default implementation is a no-op.
     */
    suspend fun setIdentity(userId: String?) {}

    /**
     * Return the latest known entitlements from the adapter's source of truth.
     * Default implementation returns an empty map.
     */
    suspend fun getEntitlements(): Map<String, EntitlementInfo> = emptyMap()

    /**
     * Register a callback for real-time entitlement updates pushed by the adapter.
     * Returns an opaque listener token that must be passed to [removeEntitlementsListener] to unregister.
     * Default implementation is a no-op that returns null.
     */
    fun onEntitlementsChange(callback: (Map<String, EntitlementInfo>) -> Unit): Any? = null

    /**
     * Remove an entitlements listener previously registered via [onEntitlementsChange].
     * Default implementation is a no-op.
     */
    fun removeEntitlementsListener(token: Any) {}
}
