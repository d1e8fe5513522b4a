/*
 * Serializable fill description whose type string selects which optional colour, gradient or image
 * field is read.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

@Serializable
data class FillValue(
    val type: String,
    val color: String? = null,
    val opacity: Double? = null,
    val gradient: GradientConfig? = null,
    val image: ImageFillConfig? = null
) {
    companion object
}
