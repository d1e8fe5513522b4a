/*
 * The SelraTor singleton fronts purchases, restores and web checkout by handing each call to the
 * DependencyContainer held in `container`. Every entry point reads that field first, and while it
 * is unset the call returns a ConfigurationError, null or its input unchanged. Purchases go
 * through executePurchase, which fires start notifications, runs a caller-supplied lambda against
 * the PurchaseController and may turn a product-not-found failure into a synthesized success under
 * a sandbox key. It then reports the outcome to the delegate and event bus and refreshes
 * subscription status. Restores also record matching custom products, and web checkout calls
 * translate package identifiers before forwarding.
 */
package io.selrator.core

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.UUID

object SelraTor {

    /**
     * Shared state for the whole object; null means the SDK counts as unconfigured, and each
     * method falls back in its own way rather than throwing.
     */
    internal var container: DependencyContainer? = null

    /**
     * Maps a package identifier from the current offering snapshot to its store product id, e.g.
     * "monthly" whose package has storeProduct.productId "p1" gives "p1". Any miss (no container,
     * no snapshot, no matching package, no store product) returns the input, so a plain store
     * product id passes through unchanged.
     */
    private fun resolveStoreProductId(input: String): String {
        val dc = container ?: return input
        val offer = dc.offeringManager.currentOfferingSnapshot() ?: return input
        val pkg = offer.packages.find { it.identifier == input } ?: return input
        return pkg.storeProduct?.productId ?: input
    }

    // ─── Purchases ────────────────────────────────────────────────────────────

    private suspend fun executePurchase(
        productId: String,
        performPurchase: suspend (PurchaseController) -> PurchaseResult
    ): PurchaseResult {
        val dc = container
            ?: return PurchaseResult.Failed(SelraTorError.ConfigurationError("SelraTor SDK not configured."))
        // Start notifications fire before the purchase runs, so listeners see purchase_started
        // even when the result is later a failure.
        delegate?.onPurchaseStarted(productId)
        delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent("purchase_started", mapOf("product_id" to productId)))
        SelraTorEventBus.emit("purchase_started", mapOf("product_id" to productId))

        // The caller decides which controller call to make; this method only interprets the
        // returned PurchaseResult.
        val result = performPurchase(dc.purchaseController)

        // With a sandbox API key, a product the billing client can't find is simulated as a successful purchase
        val resultOverride = if (
            result is PurchaseResult.Failed &&
            result.error is SelraTorError.ProductNotFoundError &&
            io.selrator.core.isSandboxApiKey(dc.apiKey)
        ) {
            // The same generated id serves as both transaction and original transaction id, so the
            // synthesized purchase looks like a first transaction.
            val orderId = "sandbox_${UUID.randomUUID()}"
            Log.w("SelraTor", "[BD-PURCHASE] 🧪 Sandbox simulator — billing client returned no product for '$productId'; synthesizing successful_purchase from BackendProduct (no real charge).")
            PurchaseResult.Purchased(orderId, productId, orderId)
        } else {
            result
        }

        return when (resultOverride) {
            is PurchaseResult.Purchased -> {
                Log.d("SelraTor", "[BD-PURCHASE] ✅ PURCHASED — productId=${resultOverride.productId}, txId=${resultOverride.transactionId}")
                val info = TransactionInfo(
                    resultOverride.transactionId,
                    resultOverride.productId,
                    null,
                    resultOverride.originalTransactionId
                )
                delegate?.onPurchaseCompleted(resultOverride.productId, info)
                delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent("purchase_completed", mapOf("product_id" to resultOverride.productId)))
                SelraTorEventBus.emit("purchase_completed", mapOf("product_id" to resultOverride.productId))
                // Subscription status is refreshed only after the delegate and bus have been told
                // of the completed purchase; the sandbox record is written after that.
                refreshSubscriptionStatus()
                // In sandbox, record the purchase locally
                if (io.selrator.core.isSandboxApiKey(dc.apiKey)) {
                    recordSandboxPurchase(dc, resultOverride.productId, resultOverride.transactionId)
                }
                resultOverride
            }
            is PurchaseResult.Restored -> {
                Log.d("SelraTor", "[BD-PURCHASE] ↩️ RESTORED — productId=${resultOverride.productId}")
                refreshSubscriptionStatus()
                resultOverride
            }
            is PurchaseResult.Cancelled -> {
                Log.d("SelraTor", "[BD-PURCHASE] 🚫 CANCELLED — productId=$productId")
                delegate?.onPurchaseCancelled(productId)
                SelraTorEventBus.emit("purchase_cancelled", mapOf("product_id" to productId))
                resultOverride
            }
            is PurchaseResult.Pending -> { Log.d("SelraTor", "[BD-PURCHASE] ⏳ PENDING — productId=$productId (Ask-to-Buy / awaiting approval)"); resultOverride }
            is PurchaseResult.Failed -> {
                Log.e("SelraTor", "[BD-PURCHASE] ❌ FAILED — error=${resultOverride.error}")
                delegate?.onPurchaseFailed(productId, resultOverride.error)
                // The bus payload carries the error's message under "error" next to the requested
                // product id, not the resolved one.
                SelraTorEventBus.emit("purchase_failed", mapOf("product_id" to productId, "error" to resultOverride.error.message))
                resultOverride
            }
        }
    }

    /** Restore previous purchases. */
    @JvmStatic suspend fun restorePurchases(): RestoreResult {
        val dc = container
            ?: return RestoreResult.Failed(SelraTorError.ConfigurationError("SelraTor SDK not configured."))
        val result = dc.purchaseController.restorePurchases()
        if (result is RestoreResult.Restored) {
            // Only restored items whose productId names a custom product in the offering manager
            // are recorded, as "restore" transactions; an original transaction id of null falls
            // back to the item's own transaction id.
            result.items.forEach { item ->
                val product = dc.offeringManager.customProduct(item.productId) ?: return@forEach
                recordExternalCustomPurchase(
                    dc, product,
                    transactionId = item.transactionId,
                    transactionType = "restore",
                    originalTransactionId = item.originalTransactionId ?: item.transactionId
                )
            }
        }
        // The delegate hears every restore result, failures included, and entitlements are
        // refreshed whatever the outcome.
        delegate?.onRestoreCompleted(result)
        // Refresh entitlements after restore
        refreshSubscriptionStatus()
        return result
    }

    // ─── Web Checkout ───────────────────────────────────────────────────────

    /** @suppress */
    @JvmStatic val purchaseController: PurchaseController?
        get() = container?.purchaseController

    /**
     * Start a web-based purchase. Kotlin-only.
     *
     * @param productId Product identifier to purchase
     * @param appUserId The user's app user ID
     * @return [Result] containing the checkout result on success, or an error on failure.
     */
    @JvmStatic
    suspend fun purchaseViaWeb(
        context: Context,
        productId: String,
        appUserId: String
    ): Result<App2WebCheckoutResult> = requireContainer().webCheckoutManager.purchaseViaWeb(
        context, resolveStoreProductId(productId), appUserId
    )

    /**
     * Redeem a deferred purchase token.
     *
     * @param token The redemption token
     * @param appUserId The App User ID to link the purchase to
     * @return [Result] containing the redemption result on success, or an error on failure.
     */
    @JvmStatic
    suspend fun redeemPurchase(
        token: String,
        appUserId: String
    ): Result<RedemptionResult> = requireContainer().webCheckoutManager.redeemToken(
        token, appUserId
    )

    /**
     * Redeem a deferred purchase token and notify the delegate.
     * Returns a [RedemptionOutcome].
     */
    @JvmStatic
    suspend fun redeemAndNotify(
        token: String,
        appUserId: String,
        delegate: SelraTorDelegate? = null
    ): RedemptionOutcome = requireContainer().webCheckoutManager.redeemAndNotify(
        token, appUserId, delegate = delegate
    )

    /**
     * Handle an incoming deep link.
     *
     * @param uri The incoming deep link URI
     * @return [DeepLinkResult] from the web checkout manager, or null if the SDK is not configured
     */
    @JvmStatic
    fun handleDeepLink(uri: Uri): DeepLinkResult? = container?.webCheckoutManager?.handleDeepLink(uri)

}
