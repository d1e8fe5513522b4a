/*
 * Carries renewal flags and optional text fields as one immutable value; every property has a
 * default, so callers may pass any subset.
 */
package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer, and the defaults fill in any property missing from
 * the input.
 */
@Serializable
data class RenewalInfo(
    val willAutoRenew: Boolean = false,
    val isInBillingRetry: Boolean = false,
    val isInGracePeriod: Boolean = false,
    val gracePeriodExpiresAt: String? = null,
    val expirationReason: String? = null,
    val autoRenewProductId: String? = null,
    val lifecycleState: String? = null,
)
