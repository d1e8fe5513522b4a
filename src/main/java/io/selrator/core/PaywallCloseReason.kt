package io.selrator.core

/**
 * Reason why a paywall was closed.
 */
enum class PaywallCloseReason(val value: String) {
    /** User explicitly tapped the close button */
    MANUAL_CLOSE("manual_close"),

    /** User dismissed by swiping down */
    SWIPE_DISMISS("swipe_dismiss"),

    /** Paywall closed programmatically */
    PROGRAMMATIC("programmatic"),

    /** User completed a purchase */
    PURCHASE_COMPLETED("purchase_completed"),

    /** System interrupted */
    SYSTEM_INTERRUPT("system_interrupt"),

    /** Unknown reason */
    UNKNOWN("unknown")
}
