package io.selrator.core

/**
 * One restored purchase in a [RestoreResult]. V2 uses [RestoredItem].
 *
 * @property transactionId Transaction identifier.
 * @property productId Product identifier.
 * @property originalTransactionId Original transaction identifier, if any.
 */
data class RestoredPurchase(
    val transactionId: String,
    val productId: String,
    val originalTransactionId: String? = null,
)
