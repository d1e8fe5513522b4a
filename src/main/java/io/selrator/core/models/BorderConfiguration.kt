/*
 * Holds a border's optional shared width, color and style, plus optional per-side settings and
 * corner radii.
 */
package io.selrator.core.models

data class BorderConfiguration(
    val width: Float? = null,
    val color: String? = null,
    val resolvedColor: String? = null,
    val style: String? = null,
    val top: BorderSideConfig? = null,
    val right: BorderSideConfig? = null,
    val bottom: BorderSideConfig? = null,
    val left: BorderSideConfig? = null,
    val radius: BorderRadiusConfig? = null
) {
    /**
     * Returns resolvedColor when it is set, else color, and null when both are null.
     */
    val effectiveColor: String?
        get() = resolvedColor ?: color
}
