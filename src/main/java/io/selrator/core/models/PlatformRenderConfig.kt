package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * Platform-specific rendering capability flags.
 */
@Serializable
data class PlatformRenderConfig(
    val enableLiquidGlass: Boolean = true,
)
