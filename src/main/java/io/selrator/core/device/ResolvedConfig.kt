package io.selrator.core.device

import io.selrator.core.models.PaywallConfiguration

/**
 * A resolved paywall configuration, with whether it matched exactly and,
 * if not, the `DeviceCategory` it fell back from and an optional scale factor.
 */
data class ResolvedConfig(
    val config: PaywallConfiguration,
    val isExactFit: Boolean,
    val sourceCategory: DeviceCategory? = null,
    val scaleFactor: Float? = null,
)
