/*
 * Holds serializable native rendering options; absent fields decode to these defaults.
 */
package io.selrator.core.models

import kotlinx.serialization.Serializable

@Serializable
data class NativeConfig(
  val useNativeScrolling: Boolean = true,
  val enableHardwareAcceleration: Boolean = true,
  val backgroundStyle: String = "transparent"
)
