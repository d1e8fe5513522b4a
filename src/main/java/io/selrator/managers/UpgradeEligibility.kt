package io.selrator.managers

/**
 * Contains information about a user's eligibility to upgrade their subscription.
 *
 * @param isEligible Whether the user can upgrade their subscription
 * @param currentProductId The current product ID the user is on (if any)
 * @param proratedAmount The prorated amount to charge for upgrading (if calculable)
 */
data class UpgradeEligibility(
    val isEligible: Boolean,
    val currentProductId: String? = null,
    val proratedAmount: Double? = null
)
