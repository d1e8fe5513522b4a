package io.selrator.core

import io.selrator.core.models.EntitlementInfo

/**
 * Current subscription status for the customer.
 *
 * Sealed class representing all possible subscription states.
 *
 * @property hasAccess Whether the customer currently has access.
 * @property activeEntitlements Set of active entitlements.
 */
sealed class SubscriptionStatus(val name: String) {
    /** Active subscription with entitlements. */
    data class ACTIVE(val entitlements: Set<EntitlementInfo>) : SubscriptionStatus("ACTIVE")

    /** Trial period with entitlements. */
    data class TRIAL(val entitlements: Set<EntitlementInfo>) : SubscriptionStatus("TRIAL")

    /** Grace period (still has access). */
    data class GRACE_PERIOD(val entitlements: Set<EntitlementInfo>) : SubscriptionStatus("GRACE_PERIOD")

    /** Subscription has expired. */
    object EXPIRED : SubscriptionStatus("EXPIRED")

    /** Not subscribed. */
    object NOT_SUBSCRIBED : SubscriptionStatus("NOT_SUBSCRIBED")

    /** Unknown status. */
    object UNKNOWN : SubscriptionStatus("UNKNOWN")

    /** Whether the customer currently has access. */
    val hasAccess: Boolean get() = when (this) {
        is ACTIVE, is TRIAL, is GRACE_PERIOD -> true
        else -> false
    }

    /** Set of active entitlements. */
    val activeEntitlements: Set<EntitlementInfo> get() = when (this) {
        is ACTIVE -> entitlements
        is TRIAL -> entitlements
        is GRACE_PERIOD -> entitlements
        else -> emptySet()
    }
}
