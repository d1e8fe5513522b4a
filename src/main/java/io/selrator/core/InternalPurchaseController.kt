/*
 * Adapts the callback-based purchase manager to the suspending PurchaseController contract. The
 * purchase and upgrade calls both hand a launcher lambda to awaitInternal. awaitInternal starts
 * the launcher on the main scope and suspends until the manager invokes the callback.
 * adaptInternal then maps the internal success or error onto the public PurchaseResult. Restore
 * queries owned product ids first and only then tries a server sync, whose failure is swallowed.
 */
package io.selrator.core

import android.app.Activity
import android.util.Log

import io.selrator.core.models.GoogleReplacementMode
import io.selrator.managers.PurchaseManager

import kotlin.coroutines.resume

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Bridges the public [PurchaseController] interface to the internal [PurchaseManager]
 * BillingClient wrapper.
 *
 * The plain single-arg [purchase] always fails, because it cannot launch the Play Billing
 * sheet without an Activity.
 */
internal class InternalPurchaseController(
    private val purchaseManager: PurchaseManager,
) : PurchaseController {

    /**
     * Never touches purchaseManager; every call returns the same ConfigurationError whatever
     * productId is given.
     */
    override suspend fun purchase(productId: String): PurchaseResult {
        Log.w(TAG, "[$TAG] InternalPurchaseController.purchase(productId) called without Activity — failing.")
        // Without an Activity we cannot launch Play Billing. Force the host app to either
        // provide an Activity (via SelraTor.purchase(activity, productId)) or a custom controller.
        return PurchaseResult.Failed(
            SelraTorError.ConfigurationError(
                "Android BillingClient requires an Activity. Use SelraTor.purchase(activity, productId) from a paywall Activity, or provide a custom PurchaseController via SelraTor.configure()."
            )
        )
    }

    /**
     * Launches the Play Billing sheet and turns the callback-based internal API into a
     * suspending call.
     */
    internal suspend fun purchase(
        activity: Activity,
        productId: String,
        offerToken: String? = null,
        preferredOfferId: String? = null,
        quantity: Int = 1,
    ): PurchaseResult {
        // Logs only whether the two offer arguments are present, never their values.
        Log.d(TAG, "[$TAG] InternalPurchaseController.purchase(activity, '$productId', offerToken=${offerToken != null}, preferredOfferId=${preferredOfferId != null}, quantity=$quantity)")
        // Suspends until the manager calls onResult; the offer arguments and quantity are passed
        // through unchanged.
        val internal = awaitInternal(productId) { onResult ->
            purchaseManager.purchase(activity, productId, offerToken, preferredOfferId, quantity, onResult)
        }
        // productId is passed along because an InvalidProduct failure is reported against the
        // requested id.
        return adaptInternal(internal, productId)
    }

    /**
     * Subscription upgrade/downgrade/crossgrade.
     */
    internal suspend fun purchaseUpgrade(
        activity: Activity,
        newProductId: String,
        oldPurchaseToken: String,
        replacementMode: GoogleReplacementMode,
    ): PurchaseResult {
        Log.d(TAG, "[$TAG] InternalPurchaseController.purchaseUpgrade — newProductId='$newProductId'")
        // The wait is keyed by newProductId, so cancelling it removes the callback registered
        // under the new product, not anything tied to oldPurchaseToken.
        val internal = awaitInternal(newProductId) { onResult ->
            purchaseManager.purchaseUpgrade(activity, newProductId, oldPurchaseToken, replacementMode, onResult)
        }
        return adaptInternal(internal, newProductId)
    }

    /**
     * Returns Restored even when no ids are found. Only an exception from the local query or the
     * mapping yields Failed, because sync errors are caught separately.
     */
    override suspend fun restorePurchases(): RestoreResult {
        return try {
            // Enumerate the Play Store to find which products the user has purchased.
            // Restored products are returned with an empty offeringId.
            val restoredProductIds = purchaseManager.getRestoredProductIds()

            // Best-effort server sync; ignore failures so the caller still gets
            // a result even when offline.
            try {
                // Runs after the local query, so a failed sync never discards product ids already
                // found.
                purchaseManager.syncPurchases()
            } catch (e: Exception) {
                Log.w(TAG, "Restore syncPurchases failed after local restore query", e)
            }

            // For example, ids a and b become two RestoredPurchase entries in the same order, each
            // with an empty transactionId.
            val restoredProducts = restoredProductIds.map { productId ->
                RestoredPurchase(
                    transactionId = "",
                    productId = productId,
                )
            }
            RestoreResult.Restored(items = restoredProducts)
        } catch (e: Exception) {
            // Uses a fixed message when the exception has none and keeps the exception itself as
            // the cause.
            RestoreResult.Failed(SelraTorError.Unknown(e.message ?: "Restore failed", e))
        }
    }

    // --- Bridging: internal callback-based API -> suspending PurchaseResult ----

    private suspend fun awaitInternal(
        productId: String,
        launchPurchase: suspend (onResult: (io.selrator.models.PurchaseResult) -> Unit) -> Unit,
    ): io.selrator.models.PurchaseResult = suspendCancellableCoroutine { cont ->
        var resumed = false
        // Removal is by product id, so any callback registered under that same id is dropped, not
        // just this call's.
        cont.invokeOnCancellation {
            // Drop the callback so a late Play Billing result can't resume a dead coroutine.
            purchaseManager.purchaseCallbacks.remove(productId)
        }
        // A fresh MainScope runs the launcher on the main dispatcher whatever the caller's context
        // is; the suspension waits on the callback, not on this job.
        MainScope().launch {
            try {
                // The resumed flag lets the first outcome win. A second callback, or an exception
                // after a callback, is ignored instead of resuming twice, which would throw.
                launchPurchase { result ->
                    if (!resumed) {
                        resumed = true
                        cont.resume(result)
                    }
                }
            } catch (e: Exception) {
                // An exception thrown while launching becomes an internal Unknown failure, which
                // adaptInternal turns into Failed with SelraTorError.Unknown.
                if (!resumed) {
                    resumed = true
                    cont.resume(
                        io.selrator.models.PurchaseResult.Failure(
                            io.selrator.models.PurchaseError.Unknown(e.message ?: "Purchase launch failed")
                        )
                    )
                }
            }
        }
    }

    /**
     * A NetworkError whose message contains unavailable or disconnected, in any letter case,
     * becomes StoreUnavailable. For example, Service Disconnected maps to StoreUnavailable, while
     * timeout stays NetworkError. AlreadyOwned reuses StoreError with code -1. Both
     * ValidationFailed and NotEligibleForTrial map to ReceiptValidationError.
     */
    private fun adaptInternal(internal: io.selrator.models.PurchaseResult, productId: String): PurchaseResult =
        when (internal) {
            is io.selrator.models.PurchaseResult.Success ->
                PurchaseResult.Purchased(
                    transactionId = internal.orderId,
                    productId = internal.productId,
                )
            is io.selrator.models.PurchaseResult.Failure -> when (val err = internal.error) {
                is io.selrator.models.PurchaseError.UserCanceled -> PurchaseResult.Cancelled
                is io.selrator.models.PurchaseError.Pending -> PurchaseResult.Pending
                is io.selrator.models.PurchaseError.NetworkError ->
                    if (err.message.contains("unavailable", ignoreCase = true) ||
                        err.message.contains("disconnected", ignoreCase = true)
                    ) PurchaseResult.Failed(SelraTorError.StoreUnavailable(err.message))
                    else PurchaseResult.Failed(SelraTorError.NetworkError(err.message))
                is io.selrator.models.PurchaseError.BillingError ->
                    PurchaseResult.Failed(SelraTorError.StoreError(err.code, err.message))
                is io.selrator.models.PurchaseError.InvalidProduct ->
                    PurchaseResult.Failed(SelraTorError.ProductNotFoundError(productId, err.message))
                is io.selrator.models.PurchaseError.AlreadyOwned ->
                    PurchaseResult.Failed(SelraTorError.StoreError(-1, err.message))
                is io.selrator.models.PurchaseError.ProjectDisabled ->
                    PurchaseResult.Failed(SelraTorError.ConfigurationError(err.message))
                is io.selrator.models.PurchaseError.ValidationFailed ->
                    PurchaseResult.Failed(SelraTorError.ReceiptValidationError(err.message))
                is io.selrator.models.PurchaseError.NotEligibleForTrial ->
                    PurchaseResult.Failed(SelraTorError.ReceiptValidationError(err.message))
                is io.selrator.models.PurchaseError.Unknown ->
                    PurchaseResult.Failed(SelraTorError.Unknown(err.message))
            }
        }

    companion object {
        /**
         * Serves as the log tag and, in most messages, is repeated as a bracketed prefix.
         */
        private const val TAG = "BD-PURCHASE"
    }
}
