package io.selrator.core.device

import io.selrator.core.models.PaywallConfiguration

/**
 * Container for paywall configs across device classes, one optional slot per class.
 */
data class MultiPaywallConfig(
    val single: PaywallConfiguration? = null,
    val phonePortrait: PaywallConfiguration? = null,
    val phoneLandscape: PaywallConfiguration? = null,
    val xlPhonePortrait: PaywallConfiguration? = null,
    val xlPhoneLandscape: PaywallConfiguration? = null,
    val tabletPortrait: PaywallConfiguration? = null,
    val tabletLandscape: PaywallConfiguration? = null,
    val desktopWeb: PaywallConfiguration? = null,
)
