package io.selrator.managers

/**
 * How the billing cycle anchor moves on a plan change, with the string value sent to the backend.
 */
enum class BillingCycleAnchor(val value: String) {
    UNCHANGED("unchanged"),
}
