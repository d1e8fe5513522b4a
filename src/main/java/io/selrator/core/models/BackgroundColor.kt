/*
 * Describes a background fill, typed color by default, with optional gradient or image.
 */
package io.selrator.core.models

data class BackgroundColor(
    val type: String = "color",
    val color: String? = null,
    val gradient: GradientConfig? = null,
    val image: ImageFillConfig? = null,
    val resolvedColor: String? = null,
)
