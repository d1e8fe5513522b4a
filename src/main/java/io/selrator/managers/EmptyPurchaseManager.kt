/*
 * The container's fallback when no Play Billing module is linked: the store has no products, no
 * purchases and no subscriptions, and every purchase fails as billing unavailable.
 */
package io.selrator.managers

import android.app.Activity
import io.selrator.core.models.GoogleReplacementMode
import io.selrator.core.models.ProductType
import io.selrator.core.models.StoreProduct
import io.selrator.models.PurchaseError
import io.selrator.models.PurchaseResult
import java.util.concurrent.ConcurrentHashMap

/**
 * [PurchaseManager] without a store. Purchases that complete go through an app-supplied
 * PurchaseController instead.
 */
class EmptyPurchaseManager : PurchaseManager {
    override var obfuscatedProfileId: String? = null
    override var onEntitlementChangeRequired: (() -> Unit)? = null
    override val purchaseCallbacks = ConcurrentHashMap<String, (PurchaseResult) -> Unit>()

    /**
     * One shared failure value, marked not to retry, handed to every purchase and upgrade
     * callback.
     */
    private val unavailable = PurchaseResult.Failure(
        PurchaseError.NetworkError("Billing unavailable: no Play Billing module", willRetry = false)
    )

    /**
     * Every lookup, with or without a type, finds no products.
     */
    override suspend fun fetchStoreProducts(productIds: List<String>): List<StoreProduct> = emptyList()
    override suspend fun fetchStoreProducts(productIds: List<String>, type: ProductType): List<StoreProduct> = emptyList()

    /**
     * Calls the callback at once, before returning, with the billing-unavailable failure; no
     * activity, product or offer argument is looked at.
     */
    override suspend fun purchase(
        activity: Activity,
        productId: String,
        offerToken: String?,
        preferredOfferId: String?,
        quantity: Int,
        callback: (PurchaseResult) -> Unit
    ) = callback(unavailable)

    override suspend fun purchaseUpgrade(
        activity: Activity,
        newProductId: String,
        oldPurchaseToken: String,
        replacementMode: GoogleReplacementMode,
        callback: (PurchaseResult) -> Unit
    ) = callback(unavailable)

    /**
     * Reports zero purchases synced, since the store holds none.
     */
    override suspend fun syncPurchases(): Int = 0
    override suspend fun getPurchaseHistory(): List<Any> = emptyList()
    override suspend fun getRestoredProductIds(): List<String> = emptyList()
    /**
     * No subscription can be active, so there is no token to find for any hint.
     */
    override suspend fun findActiveSubscriptionToken(productIdHint: String?): String? = null
    override suspend fun consumePurchase(purchaseToken: String) {}
    /**
     * Both overloads do nothing, so no listener is ever called.
     */
    override fun showInAppMessages(activity: Activity, listener: ((String, Int) -> Unit)?) {}
    override fun showInAppMessages(activity: Activity) {}

    /**
     * Maps each requested id to UNKNOWN; duplicate ids collapse into one key, and an empty list
     * gives an empty map.
     */
    override suspend fun checkTrialOrIntroEligibility(productIds: List<String>): Map<String, IntroEligibilityStatus> =
        productIds.associateWith { IntroEligibilityStatus.UNKNOWN }
}
