/*
 * Outcome of one purchase attempt: Success with order data, or Failure.
 */
package io.selrator.models

/**
 * Represents the result of a purchase operation
 */
sealed class PurchaseResult {
    /**
     * isQueued is false unless the creator sets it.
     */
    data class Success(
        val orderId: String,
        val productId: String,
        val purchaseToken: String,
        val isQueued: Boolean = false
    ) : PurchaseResult()

    data class Failure(val error: PurchaseError) : PurchaseResult()
}
