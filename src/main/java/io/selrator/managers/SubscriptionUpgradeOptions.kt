package io.selrator.managers

/**
 * Options for upgrading/downgrading a subscription.
 */
data class SubscriptionUpgradeOptions(
    /**
     * The customer ID whose subscription should be modified.
     */
    val customerId: String? = null,

    /**
     * App user ID that owns the subscription.
     */
    val appUserId: String? = null,

    /**
     * The web purchase ID for the subscription that should be modified.
     */
    val webPurchaseId: String? = null,

    /**
     * The proration behavior when modifying prices.
     */
    val prorationBehavior: ProrationBehavior = ProrationBehavior.CREATE_PRORATIONS,

    /**
     * How the billing cycle anchor is handled on change.
     */
    val billingCycleAnchor: BillingCycleAnchor = BillingCycleAnchor.UNCHANGED
)
