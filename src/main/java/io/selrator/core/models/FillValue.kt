/*
 * Holds one background fill and derives render values from it: a color that prefers resolvedColor
 * over color, and an opacity read as a 0–100 percentage, scaled to 0–1 and fully opaque when
 * unset.
 */
package io.selrator.core.models

/**
 * Fill value for paywall element background fills.
 */
data class FillValue(
    val type: String = "color",
    val color: String? = null,
    val resolvedColor: String? = null,
    val opacity: Float? = null,
    val gradient: GradientConfig? = null,
    val image: ImageFillConfig? = null
) {
    /** Best color to use (resolvedColor preferred over color). */
    val effectiveColor: String?
        get() = resolvedColor ?: color

    /** Effective opacity as 0-1 float. */
    val effectiveOpacity: Float
        get() = (opacity ?: 100f) / 100f

    /** Extract a color string from any fill type. For gradients, returns the first stop color. */
    fun extractBaseColor(): String? {
        // Gradients take the first stop's color, images give null, and unknown types fall back to
        // the plain color; a gradient with no stops gives null.
        return when (type) {
            "gradient" -> gradient?.stops?.firstOrNull()?.resolvedColor
                ?: gradient?.stops?.firstOrNull()?.color
            "color" -> resolvedColor ?: color
            "image" -> null
            else -> resolvedColor ?: color
        }
    }
}
