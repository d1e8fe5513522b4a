/*
 * Closed set of purchase failure kinds, each a data class with a readable message and extra fields
 * only where a case needs them, so a when over PurchaseError can be exhaustive.
 */
package io.selrator.models

/**
 * Represents different types of purchase errors
 */
sealed class PurchaseError {
    data class ProjectDisabled(val message: String) : PurchaseError()
    /**
     * willRetry defaults to true, so a NetworkError built without it reads as retryable.
     */
    data class NetworkError(val message: String, val willRetry: Boolean = true) : PurchaseError()
    data class BillingError(val code: Int, val message: String) : PurchaseError()
    data class UserCanceled(val message: String = "Purchase canceled by user") : PurchaseError()
    data class InvalidProduct(val message: String) : PurchaseError()
    data class AlreadyOwned(val message: String) : PurchaseError()
    data class Pending(val message: String = "Purchase pending approval") : PurchaseError()
    data class ValidationFailed(val message: String) : PurchaseError()
    data class NotEligibleForTrial(val message: String = "Not eligible for a trial of this product") : PurchaseError()
    data class Unknown(val message: String) : PurchaseError()
}
