package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * Nat/Web configuration for a wall component
 */
@Serializable
data class WallNatWebConfig(
    val renderStrategy: String,
    val webviewConfig: WebViewConfig? = null,
    val nativeConfig: NativeConfig? = null
)
