package io.selrator.core

/**
 * A completed store transaction, as handed to the delegate and the event bus.
 */
data class TransactionInfo(
    val transactionId: String?,
    val productId: String,
    val purchaseDate: Long?,
    val originalTransactionId: String? = null,
)
