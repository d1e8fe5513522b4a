package io.selrator.core.models

/**
 * Why a product is not eligible for a free trial.
 */
enum class TrialIneligibilityReason {
    /** The user has already used this product's free trial */
    ALREADY_USED,
    /** The product does not have a free trial */
    NO_TRIAL_AVAILABLE,
    /** The user already has an active subscription */
    SUBSCRIPTION_ACTIVE,
    /** The eligibility status could not be determined */
    UNKNOWN
}
