package io.selrator.core.models

/**
 * Overrides for paywall rendering
 */
data class PaywallOverrides(
    /** Custom list of product IDs */
    val productIds: List<String>? = null,

    /** Presentation style override */
    val presentationStyle: PaywallPresentationStyle? = null
)
