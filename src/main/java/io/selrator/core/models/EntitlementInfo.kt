package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * Entitlement information for a user.
 */
@Serializable
data class EntitlementInfo(
    val identifier: String,
    val isActive: Boolean = false,
    val expiresAt: String? = null,
    val store: String? = null,
    val grantedAt: String? = null,
    val displayName: String? = null,
    val willRenew: Boolean = false,
    val isLifetime: Boolean = false,
    val state: String? = null,
    val productIds: List<String> = emptyList(),
    val startsAt: String? = null,
    val renewedAt: String? = null,
    val latestProductId: String? = null,
    val renewalInfo: RenewalInfo? = null,
) {
    /** Parsed entitlement state */
    val entitlementState: EntitlementState
        get() = EntitlementState.fromString(state)

    /** Whether the entitlement is in a grace period */
    val isInGracePeriod: Boolean
        get() = renewalInfo?.isInGracePeriod == true ||
            entitlementState == EntitlementState.GRACE_PERIOD

    /** Whether the entitlement is in billing retry */
    val isInBillingRetry: Boolean
        get() = renewalInfo?.isInBillingRetry == true ||
            entitlementState == EntitlementState.BILLING_RETRY

    /** Whether the entitlement has been revoked */
    val isRevoked: Boolean
        get() = entitlementState == EntitlementState.REVOKED
}
