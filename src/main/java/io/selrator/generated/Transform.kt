/*
 * Carries rotation, scale, translation and anchor values for a transform, each optional.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that lacks any of these fields.
 */
@Serializable
data class Transform(
  val rotation: Double? = null,
  val rotationX: Double? = null,
  val rotationY: Double? = null,
  val scaleX: Double? = null,
  val scaleY: Double? = null,
  val translateX: Double? = null,
  val translateY: Double? = null,
  val anchorX: Double? = null,
  val anchorY: Double? = null,
) {
  companion object
}
