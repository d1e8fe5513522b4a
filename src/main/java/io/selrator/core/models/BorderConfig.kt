/*
 * Describes a border's color, width, style and radius.
 */
package io.selrator.core.models

data class BorderConfig(
    val color: String? = null,
    val resolvedColor: String? = null,
    val width: Float? = null,
    val style: String? = null,
    val radius: BorderRadiusConfig? = null,
) {
    /**
     * Prefers resolvedColor over color; null only when both are null.
     */
    val effectiveColor: String? get() = resolvedColor ?: color
}
