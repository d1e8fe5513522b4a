/*
 * Models billing failures as a closed set of variants, each carrying a message and, for most, an
 * optional underlying cause. Callers can branch on the concrete variant or on its category string.
 */
package io.selrator.core

/** Discriminated error model. `category` groups variants for group-level handling. */
sealed class SelraTorError(
    open val message: String,
    open val underlying: Throwable? = null,
) {
    /**
     * The when has no else branch, so it covers every sealed variant and a new variant will not
     * compile until it is mapped here. Three store-side variants share "store".
     */
    val category: String
        get() = when (this) {
            is NetworkError -> "network"
            is StoreError,
            is StoreUnavailable,
            is ProductNotFoundError -> "store"
            is ConfigurationError -> "configuration"
            is ReceiptValidationError -> "server"
            is UserCancelled -> "userCancelled"
            is Unknown -> "unknown"
        }

    data class NetworkError(override val message: String, override val underlying: Throwable? = null) :
        SelraTorError(message, underlying)

    data class StoreError(
        val code: Int, override val message: String, override val underlying: Throwable? = null,
    ) : SelraTorError(message, underlying)

    data class StoreUnavailable(override val message: String, override val underlying: Throwable? = null) :
        SelraTorError(message, underlying)

    /**
     * The default message is built from productId, so id "pro_1" gives "Product not found: pro_1";
     * no cause is recorded.
     */
    data class ProductNotFoundError(val productId: String, override val message: String = "Product not found: $productId") :
        SelraTorError(message)

    data class ConfigurationError(override val message: String) : SelraTorError(message)

    data class ReceiptValidationError(override val message: String, override val underlying: Throwable? = null) :
        SelraTorError(message, underlying)

    /**
     * Needs no arguments, unlike most variants.
     */
    data class UserCancelled(override val message: String = "Cancelled by user") : SelraTorError(message)

    data class Unknown(override val message: String, override val underlying: Throwable? = null) :
        SelraTorError(message, underlying)
}
