package io.selrator.core.models

/**
 * Presentation style for paywall
 */
enum class PaywallPresentationStyle {
    /** Full screen presentation */
    FULL_SCREEN,

    /** Dialog presentation */
    DIALOG,

    /** Bottom sheet presentation style */
    BOTTOM_SHEET,

    /** No animation */
    NO_ANIMATION
}
