/*
 * Holds one side's optional width, color and style; effectiveColor prefers resolvedColor over
 * color.
 */
package io.selrator.core.models

data class BorderSideConfig(
    val width: Float? = null,
    val color: String? = null,
    val resolvedColor: String? = null,
    val style: String? = null
) {
    val effectiveColor: String?
        get() = resolvedColor ?: color
}
