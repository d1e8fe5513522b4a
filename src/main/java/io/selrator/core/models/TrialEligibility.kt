package io.selrator.core.models

/**
 * Trial eligibility for free trial products.
 * Indicates whether a product's trial is still available.
 */
data class TrialEligibility(
    /** The product's ID */
    val productId: String,
    /** Whether the product's trial is still available */
    val isEligible: Boolean,
    /** Length of the trial period in days */
    val trialPeriodDays: Int? = null,
    /** Why the product is not eligible for trial */
    val reason: TrialIneligibilityReason? = null,
    /** Whether the user has already used this product's trial */
    val hasUsedTrial: Boolean = reason == TrialIneligibilityReason.ALREADY_USED
)
