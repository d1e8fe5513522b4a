package io.selrator.managers

/**
 * Whether the user can still get a product's trial or intro offer, per [PurchaseManager].
 */
enum class IntroEligibilityStatus {
    /** The store could not tell. */
    UNKNOWN,
}
