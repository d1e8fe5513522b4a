/*
 * Runs subscription upgrades and downgrades, and purchases of Play products, packages, consumables
 * and custom products, all as suspend calls that return a PurchaseResult. Each entry point first
 * turns its input into a store product id. The upgrade path then finds the active subscription
 * token and hands off to the token-based upgrade. Custom purchases go through a host-supplied
 * controller, and on success they are recorded and the subscription status is refreshed. Lifecycle
 * notices go out on two channels, the delegate callbacks and SelraTorEventBus, and every entry
 * point except the Play purchase overload returns Failed while the container is null.
 */
package io.selrator.core

import android.app.Activity
import android.util.Log
import io.selrator.core.models.CustomProduct
import io.selrator.core.models.GoogleReplacementMode
import io.selrator.core.models.Package
import io.selrator.core.models.PurchaseParams
import kotlin.jvm.JvmStatic

// This file shows part of the object SelraTor. This part holds the upgrade, downgrade and
// purchase entry points. The members listed below are declared in other parts of the
// object and are used here:
//   val delegate: SelraTorDelegate?
//   private fun resolveStoreProductId(input: String): String
//   suspend fun refreshSubscriptionStatus()
//   suspend fun purchase(activity: Activity, productId: String): PurchaseResult
//   suspend fun upgradeSubscriptionWithToken(activity: Activity, newProductId: String, token: String, replacementMode: GoogleReplacementMode): PurchaseResult
//   private fun emitStarted(isDowngrade: Boolean, currentProductIdHint: String?, newProductId: String, startedEvent: String, startedAnalyticsName: String)
//   private fun emitFailed(isDowngrade: Boolean, currentProductIdHint: String?, newProductId: String, failedEvent: String, failedAnalyticsName: String, err: SelraTorError)
//   private suspend fun recordExternalCustomPurchase(container: DependencyContainer, product: CustomProduct, transactionId: String, plus two optional parameters)
object SelraTor {

    /**
     * Stays null until configuration sets it, and every entry point reads it once into a local
     * before using it.
     */
    private var container: DependencyContainer? = null

    // =================================================================
    // Subscription Upgrade & Downgrade
    // =================================================================

    @JvmStatic
    suspend fun upgradeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String? = null,
        replacementMode: GoogleReplacementMode = GoogleReplacementMode.IMMEDIATE_WITH_TIME_PRORATION,
    ): PurchaseResult {
        // Resolve the new and current product ids before logging and purchasing.
        val newProductIdRaw = newProductId
        // A null current id stays null, and the upgrade path then passes that null hint to the
        // token lookup.
        val newProductIdResolved = resolveStoreProductId(newProductId)
        val currentProductIdResolved = currentProductId?.let { resolveStoreProductId(it) }
        Log.d("SelraTor",
            "[BD-PURCHASE] SelraTor.upgradeSubscription — " +
            "newInput='$newProductIdRaw' newResolved='$newProductIdResolved' " +
            "currentHint='${currentProductId ?: "<none>"}' " +
            "currentResolved='${currentProductIdResolved ?: "<none>"}'"
        )
        // The resolved id shadows the parameter, so every event, token lookup and store call below
        // uses the resolved form and never the raw input.
        val newProductId = newProductIdResolved
        val currentProductIdHint = currentProductIdResolved

        // Only DEFERRED counts as a downgrade, so any other mode, including the default
        // IMMEDIATE_WITH_TIME_PRORATION, picks the upgrade names. For example,
        // downgradeSubscription passes DEFERRED and so emits "downgrade_subscription_started".
        val isDowngrade = replacementMode == GoogleReplacementMode.DEFERRED
        val startedEvent = if (isDowngrade) "downgrade_subscription_started" else "upgrade_subscription_started"
        val completedEvent = if (isDowngrade) "downgrade_subscription_completed" else "upgrade_subscription_completed"
        val failedEvent = if (isDowngrade) "downgrade_subscription_failed" else "upgrade_subscription_failed"
        val startedAnalyticsName = if (isDowngrade) "downgrade_subscription_started" else "upgrade_subscription_started"
        val completedAnalyticsName = if (isDowngrade) "downgrade_subscription_completed" else "upgrade_subscription_completed"
        val failedAnalyticsName = if (isDowngrade) "downgrade_subscription_failed" else "upgrade_subscription_failed"

        // The started event is emitted before the configuration and token checks, so each early
        // return below is preceded by a started event and closed by a failed event.
        emitStarted(isDowngrade, currentProductIdHint, newProductId, startedEvent, startedAnalyticsName)

        val dc = container
        if (dc == null) {
            val err = SelraTorError.ConfigurationError("SelraTor not configured")
            emitFailed(isDowngrade, currentProductIdHint, newProductId, failedEvent, failedAnalyticsName, err)
            return PurchaseResult.Failed(err)
        }

        // The lookup uses the resolved hint, so a caller may pass either form of the current id.
        val token = dc.purchaseManager.findActiveSubscriptionToken(currentProductIdHint)
        // A null token and an empty token are both handled as having no subscription to replace.
        if (token.isNullOrEmpty()) {
            Log.w("SelraTor", "[BD-PURCHASE] upgradeSubscription: no active subscription to upgrade from (hint='$currentProductIdHint')")
            val err = SelraTorError.ConfigurationError("No active subscription found to upgrade from")
            emitFailed(isDowngrade, currentProductIdHint, newProductId, failedEvent, failedAnalyticsName, err)
            return PurchaseResult.Failed(err)
        }

        // Only the resolved new id and the found token are passed on, and the replacement mode
        // decides how the store applies the change.
        val result = upgradeSubscriptionWithToken(activity, newProductId, token, replacementMode)

        // Only Purchased emits the completed events and only Failed emits the failed events. Any
        // other result, such as Cancelled, is returned unchanged with no closing event.
        if (result is PurchaseResult.Purchased) {
            // The third argument is always null on this path.
            val txn = TransactionInfo(
                result.transactionId,
                result.productId,
                null,
                result.originalTransactionId,
            )
            // The delegate callback is chosen by isDowngrade, not by the event strings, so both
            // must follow the same replacement mode.
            if (isDowngrade) {
                delegate?.onDowngradeSubscriptionCompleted(currentProductIdHint, newProductId, txn)
            } else {
                delegate?.onUpgradeSubscriptionCompleted(currentProductIdHint, newProductId, txn)
            }
            // A null current hint becomes an empty string in both payloads, so the maps hold no
            // null values.
            SelraTorEventBus.emit(completedEvent, mapOf(
                "current_product_id" to (currentProductIdHint ?: ""),
                "new_product_id" to newProductId,
                "transaction_id" to result.transactionId,
            ))
            delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent(
                name = completedAnalyticsName,
                properties = mapOf(
                    "current_product_id" to (currentProductIdHint ?: ""),
                    "new_product_id" to newProductId,
                    "transaction_id" to result.transactionId,
                ),
            ))
        } else if (result is PurchaseResult.Failed) {
            emitFailed(isDowngrade, currentProductIdHint, newProductId, failedEvent, failedAnalyticsName, result.error)
        }

        return result
    }

    /**
     * Forwards to upgradeSubscription with DEFERRED, so every downgrade event name and the
     * downgrade delegate callback come from that path.
     */
    @JvmStatic
    suspend fun downgradeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String? = null,
    ): PurchaseResult = upgradeSubscription(
        activity = activity,
        newProductId = newProductId,
        currentProductId = currentProductId,
        replacementMode = GoogleReplacementMode.DEFERRED,
    )

    // =================================================================
    // Purchases
    // =================================================================

    /**
     * Purchase a consumable product with an explicit quantity.
     *
     * Throws [IllegalArgumentException] when [quantity] is less than 1.
     */
    @JvmStatic
    suspend fun purchaseConsumable(
        activity: Activity,
        productId: String,
        quantity: Int,
    ): PurchaseResult {
        // Quantity 0 or less throws before any store or controller call. For example, a quantity
        // of 0 fails here with "quantity must be >= 1, got 0".
        require(quantity >= 1) { "quantity must be >= 1, got $quantity" }
        return purchase(
            activity,
            PurchaseParams.Builder(productId)
                .quantity(quantity)
                .build(),
        )
    }

    /**
     * When storeProduct is null, or its productId is null, the package identifier is used as the
     * product id.
     */
    @JvmStatic
    suspend fun purchase(
        activity: Activity,
        pkg: Package,
    ): PurchaseResult {
        // Prefer the store product id, fall back to the package identifier.
        val productId = pkg.storeProduct?.productId ?: pkg.identifier
        // Forwards to the single-id purchase overload, so a package purchase carries no offer
        // token, win-back id or quantity.
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(activity, package) — productId='$productId'")
        return purchase(activity, productId)
    }

    @JvmStatic
    suspend fun purchase(
        activity: Activity,
        params: PurchaseParams,
    ): PurchaseResult {
        // The id is resolved once, and both controller branches below receive the same resolved
        // id.
        val resolved = resolveStoreProductId(params.productId)
        Log.d(
            "SelraTor",
            "[BD-PURCHASE] SelraTor.purchase(activity, params) — input='${params.productId}' resolved='$resolved'",
        )

        // Pass a non-blank obfuscated profile ID on to the purchase manager.
        container?.let { dc ->
            if (!params.obfuscatedProfileId.isNullOrBlank()) {
                // This is set only when configured and the value is non-blank. A null or blank
                // value leaves whatever the purchase manager already holds, because this call
                // never clears it.
                dc.purchaseManager.obfuscatedProfileId = params.obfuscatedProfileId
            }
        }

        // Only InternalPurchaseController receives the activity, offer token, win-back id and
        // quantity. A host controller gets just the resolved id.
        return executePurchase(resolved) { controller ->
            if (controller is InternalPurchaseController) {
                controller.purchase(
                    activity = activity,
                    productId = resolved,
                    offerToken = params.offerToken,
                    winBackOfferId = params.winBackOfferId,
                    quantity = params.quantity,
                )
            } else {
                controller.purchase(resolved)
            }
        }
    }

    /**
     * Purchase a custom (non-Google-Play) product through a host-supplied [PurchaseController].
     *
     * The host's controller handles the payment; on success the SDK records the purchase,
     * emits the standard lifecycle events, and refreshes subscription status.
     *
     * This overload requires that a host-supplied [PurchaseController] was configured; the
     * default [InternalPurchaseController] only handles Play Billing SKUs and is treated as
     * a configuration error for custom-product purchases.
     */
    @JvmStatic
    suspend fun purchase(product: CustomProduct): PurchaseResult {
        // With no container the call returns at once, before any delegate call or event.
        val dc = container ?: run {
            return PurchaseResult.Failed(
                SelraTorError.ConfigurationError("SelraTor SDK is not configured — call SelraTor.configure(...) first"),
            )
        }
        // A missing controller returns the same configuration error as a missing container.
        val controller = dc.purchaseController ?: run {
            return PurchaseResult.Failed(
                SelraTorError.ConfigurationError("SelraTor SDK is not configured — call SelraTor.configure(...) first"),
            )
        }

        // The default controller is refused before any started event, so a rejected call emits
        // nothing.
        if (controller is InternalPurchaseController) {
            return PurchaseResult.Failed(
                SelraTorError.ConfigurationError(
                    "purchase(custom:) requires a host-supplied PurchaseController — the default InternalPurchaseController only handles Play Billing SKUs",
                ),
            )
        }

        Log.d(
            "SelraTor",
            "[BD-PURCHASE] SelraTor.purchase(custom) — providerProductId='${product.providerProductId}' provider='${product.provider}'",
        )

        // Delegate calls and events use product.id, while the controller below is given
        // providerProductId, so the two ids may differ.
        delegate?.onPurchaseStarted(product.id)
        SelraTorEventBus.emit("purchase_started", mapOf("product_id" to product.id))

        val result = controller.purchase(product.providerProductId)

        when (result) {
            is PurchaseResult.Purchased -> {
                // The purchase is recorded before the completion callbacks. Only the transaction
                // id is passed, so both optional parameters keep their defaults.
                recordExternalCustomPurchase(dc, product, result.transactionId)
                val transaction = TransactionInfo(
                    result.transactionId,
                    product.id,
                    null,
                    result.originalTransactionId,
                )
                delegate?.onPurchaseCompleted(product.id, transaction)
                delegate?.onAnalyticsEvent(
                    SelraTorAnalyticsEvent(
                        name = "purchase_completed",
                        properties = mapOf("product_id" to product.id),
                    ),
                )
                SelraTorEventBus.emit("purchase_completed", mapOf("product_id" to product.id))
                // The status refresh is awaited, so the caller gets the result only after the
                // refresh call has returned.
                refreshSubscriptionStatus()
            }
            is PurchaseResult.Cancelled -> {
                delegate?.onPurchaseCancelled(product.id)
                SelraTorEventBus.emit("purchase_cancelled", mapOf("product_id" to product.id))
            }
            is PurchaseResult.Failed -> {
                // The failed payload carries the error message next to the product id, and the
                // same error reaches the delegate.
                delegate?.onPurchaseFailed(product.id, result.error)
                SelraTorEventBus.emit(
                    "purchase_failed",
                    mapOf("product_id" to product.id, "error" to result.error.message),
                )
            }
            // Other results are returned to the caller as they are.
            else -> { }
        }
        // The result is returned whatever its kind, after the matching events have been emitted.
        return result
    }
}
