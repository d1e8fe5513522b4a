package io.selrator.core

/**
 * Why no paywall is presented.
 */
enum class SkipReason {
    /** The user already has an entitlement. */
    USER_HAS_ENTITLEMENT,

    /** The user is in the holdout group. */
    HOLDOUT,

    /** No paywall is configured. */
    NO_PAYWALL_CONFIGURED,

    /** An error occurred. */
    ERROR,
}
