/*
 * Serializable immutable record of an image URL with its fit and position strings.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

@Serializable
public data class ImageFillConfig(
  val url: String,
  val fit: String,
  val position: String,
)
