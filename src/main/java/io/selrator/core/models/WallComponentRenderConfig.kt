package io.selrator.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Rendering configuration for a wall component
 */
@Serializable
data class WallComponentRenderConfig(
    val renderMode: String? = null,
    val enableLiquidGlass: Boolean = true,
    val hybridModeConfig: JsonElement? = null, // Hybrid configuration
    val platformOverrides: Map<String, JsonElement>? = null // Platform-specific overrides
)
