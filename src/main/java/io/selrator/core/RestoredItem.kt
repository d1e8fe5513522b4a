package io.selrator.core

/**
 * One entry of a V2 restore result.
 *
 * @property productId Product identifier.
 * @property transactionId Transaction identifier.
 * @property originalTransactionId Original transaction identifier, if any.
 * @property status Per-item status; defaults to `Restored`.
 */
data class RestoredItem(
    val productId: String,
    val transactionId: String,
    val originalTransactionId: String? = null,
    val status: RestoreItemStatus = RestoreItemStatus.Restored,
)
