package io.selrator.core.models

/**
 * Exception thrown when access is restricted
 */
class AccessRestrictedException(
    message: String,
    val reason: String? = null,
    val restrictedSince: String? = null
) : Exception(message)
