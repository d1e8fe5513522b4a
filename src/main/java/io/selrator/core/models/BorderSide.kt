/*
 * Describes one border side, defaulting to zero width, solid style and no color.
 */
package io.selrator.core.models

data class BorderSide(
    val color: String? = null,
    val width: Float = 0f,
    val style: String = "solid"
)
