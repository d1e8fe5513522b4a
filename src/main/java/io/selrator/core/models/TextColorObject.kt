package io.selrator.core.models

/**
 * TextColor object format
 */
data class TextColorObject(
    val type: String = "color",
    val color: String? = null,
    val resolvedColor: String? = null,
    val gradient: GradientConfig? = null
) {
    /** Get effective color string */
    val effectiveColor: String?
        get() = resolvedColor ?: color
}
