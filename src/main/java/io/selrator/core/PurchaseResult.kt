/*
 * Models every end state of a purchase as a closed set of cases, so a when over PurchaseResult can
 * be exhaustive. Purchased and Restored carry the purchase token and product, Failed wraps a
 * SelraTorError, and Cancelled and Pending carry no data. isSuccess counts only Purchased and
 * Restored, so Pending reports false.
 */
package io.selrator.core

/**
 * Result of a purchase operation.
 */
sealed class PurchaseResult {
    /**
     * Purchase completed successfully.
     *
     * @property transactionId The transaction ID (purchase token)
     * @property productId The product ID that was purchased
     * @property originalTransactionId The original transaction ID, if any
     */
    data class Purchased(
        val transactionId: String,
        val productId: String,
        val originalTransactionId: String? = null
    ) : PurchaseResult()

    /**
     * Purchase was cancelled by the user.
     */
    object Cancelled : PurchaseResult() {
        /**
         * Objects get no generated toString, so this gives a readable name in logs next to the
         * data-class cases.
         */
        override fun toString(): String = "PurchaseResult.Cancelled"
    }

    /**
     * Purchase is pending.
     */
    object Pending : PurchaseResult() {
        override fun toString(): String = "PurchaseResult.Pending"
    }

    /**
     * Purchase failed with an error.
     *
     * @property error The error that caused the failure
     */
    data class Failed(val error: SelraTorError) : PurchaseResult()

    /**
     * Restored purchase.
     *
     * @property transactionId The transaction ID (purchase token)
     * @property productId The product ID that was restored
     * @property originalTransactionId The original transaction ID, if any
     */
    data class Restored(
        val transactionId: String,
        val productId: String,
        val originalTransactionId: String? = null
    ) : PurchaseResult()

    /**
     * Convenience property to check if purchase was successful.
     */
    val isSuccess: Boolean
        get() = when (this) {
            is Purchased, is Restored -> true
            else -> false
        }
}
