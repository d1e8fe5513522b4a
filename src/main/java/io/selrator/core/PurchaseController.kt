package io.selrator.core

/**
 * Controller interface for initiating purchases and restores from paywall actions.
 */
interface PurchaseController {
    /**
     * Initiates a purchase for the given product identifier.
     *
     * @param productId The product identifier to purchase
     * @return PurchaseResult of the purchase flow
     */
    suspend fun purchase(productId: String): PurchaseResult

    /**
     * Restores previous purchases.
     *
     * @return RestoreResult of the restore flow
     */
    suspend fun restorePurchases(): RestoreResult
}
