package io.selrator.core.decode

/**
 * Structured validation error or warning emitted while decoding or validating a
 * paywall descriptor.
 */
data class PaywallDecodeError(
    /** Path to the offending node. */
    val path: String,
    val code: String,
    /** Human-readable description. */
    val message: String,
)
