/*
 * Holds plain shadow values; the defaults give a shadow offset 4 down with blur 8.
 */
package io.selrator.core.models

data class Shadow(
    val x: Float = 0f,
    val y: Float = 4f,
    val blur: Float = 8f,
    val spread: Float = 0f,
    val color: String = "#00000040",
    val resolvedColor: String? = null,
    val opacity: Float? = null,
    val inset: Boolean = false,
) {
    /**
     * A non-null resolvedColor wins; otherwise the raw color string is used.
     */
    val effectiveColor: String get() = resolvedColor ?: color
}
