/*
 * Declares the store-facing contract the SDK uses for products and purchases. Purchase and upgrade
 * calls are suspending but report their outcome through a callback, not a return value. Callbacks
 * can be kept in the shared concurrent map purchaseCallbacks, which is keyed by string and safe to
 * touch from several threads. A replacement purchase needs the current subscription's token, which
 * findActiveSubscriptionToken can supply; it can be narrowed by a product ID hint and returns null
 * when nothing is active. The quantity default of 1 is inherited by every implementation, because
 * Kotlin overrides cannot redeclare defaults. onEntitlementChangeRequired is a settable hook, null
 * when unset.
 */
package io.selrator.managers

import android.app.Activity
import io.selrator.core.models.GoogleReplacementMode
import io.selrator.core.models.ProductType
import io.selrator.core.models.StoreProduct
import io.selrator.models.PurchaseResult
import java.util.concurrent.ConcurrentHashMap

/**
 * Store purchase operations used by the SDK.
 */
interface PurchaseManager {
    /**
     * Null is a legal value under this contract, so implementations have to cope with it being
     * unset.
     */
    var obfuscatedProfileId: String?

    suspend fun fetchStoreProducts(productIds: List<String>): List<StoreProduct>

    /**
     * Fetch store products filtered by product type.
     */
    suspend fun fetchStoreProducts(productIds: List<String>, type: ProductType): List<StoreProduct>

    /**
     * Launch the Google Play billing flow for a product.
     *
     * [quantity] defaults to 1.
     * [offerToken] and [preferredOfferId] control which Google Play subscription
     * offer is selected.
     */
    suspend fun purchase(
        activity: Activity,
        productId: String,
        offerToken: String?,
        preferredOfferId: String?,
        quantity: Int = 1,
        callback: (PurchaseResult) -> Unit
    )

    /**
     * Launch a subscription upgrade/downgrade via Google Play's replacement flow.
     *
     * @param activity           Foreground Activity (required by Google Play SDK)
     * @param newProductId       Google Play product ID for the new subscription tier
     * @param oldPurchaseToken   The purchase token of the currently active subscription
     * @param replacementMode    Determines when the replacement takes effect
     * @param callback           Called with the transaction result
     */
    suspend fun purchaseUpgrade(
        activity: Activity,
        newProductId: String,
        oldPurchaseToken: String,
        replacementMode: GoogleReplacementMode,
        callback: (PurchaseResult) -> Unit
    )

    /** Syncs purchases with the store. */
    suspend fun syncPurchases(): Int

    /** Returns the purchase history. */
    suspend fun getPurchaseHistory(): List<Any>

    /**
     * Returns the product IDs for which Google Play currently reports an
     * active entitlement.
     */
    suspend fun getRestoredProductIds(): List<String>

    /**
     * Looks up the `purchaseToken` of an active subscription.
     *
     * @param productIdHint  Optional Google Play product ID to look for.
     * @return The `purchaseToken` of an active subscription, or null
     *         if none exists.
     */
    suspend fun findActiveSubscriptionToken(productIdHint: String?): String?

    /**
     * Consumes a consumable in-app product so it can be repurchased.
     */
    suspend fun consumePurchase(purchaseToken: String)

    /**
     * Shows in-app messages, reporting them to [listener].
     *
     * @param activity The current foreground Activity (required by the Google Play SDK)
     * @param listener Optional receiver of message results
     */
    fun showInAppMessages(activity: Activity, listener: ((String, Int) -> Unit)?)

    /**
     * Convenience overload — shows in-app messages without a listener.
     */
    fun showInAppMessages(activity: Activity)

    /**
     * Invoked when the SDK entitlement state needs refreshing.
     */
    var onEntitlementChangeRequired: (() -> Unit)?

    /**
     * Registered purchase callbacks.
     */
    val purchaseCallbacks: ConcurrentHashMap<String, (PurchaseResult) -> Unit>

    /**
     * Trial / intro-offer eligibility check for each product ID.
     */
    suspend fun checkTrialOrIntroEligibility(
        productIds: List<String>
    ): Map<String, IntroEligibilityStatus>
}
