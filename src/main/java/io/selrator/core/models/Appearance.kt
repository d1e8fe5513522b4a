/*
 * Holds a component's optional visual settings and merges overlapping fields into single effective
 * values. The background is taken from fill first, then the background object, then the plain
 * string; corner radius prefers cornerRadius over borderRadius. Opacity above 1 is read as a
 * percentage, so 50 becomes 0.5, while a missing value becomes 1.
 */
package io.selrator.core.models

/** Appearance settings for a component */
data class Appearance(
    val fill: FillValue? = null,
    val backgroundColor: String? = null,
    val backgroundColorObj: BackgroundColor? = null,
    val borderColor: String? = null,
    val borderColorResolved: String? = null,
    val borderWidth: Float? = null,
    val borderStyle: String? = null,
    val borderRadius: Float? = null,
    val cornerRadius: Float? = null,
    val opacity: Float? = null,
    val shape: String? = null,
    val borderBottom: BorderSide? = null,
    val borderTop: BorderSide? = null,
    val borderLeft: BorderSide? = null,
    val borderRight: BorderSide? = null,
    val shadow: Shadow? = null,
    val border: BorderConfig? = null,
) {
    /** Get effective background color from fill or backgroundColorObj or fallback */
    fun getEffectiveBackgroundColor(): String? {
        // A non-null base color from fill overrides every other background source.
        val fillColor = fill?.extractBaseColor()
        if (fillColor != null) return fillColor
        val bg = backgroundColorObj
        // The order is resolvedColor, then color, then backgroundColor; for example, with no
        // background object and backgroundColor set, backgroundColor is returned.
        return bg?.resolvedColor ?: bg?.color ?: backgroundColor
    }

    /** Check if this appearance has a gradient background */
    val hasGradient: Boolean
        get() = fill?.type == "gradient" || backgroundColorObj?.type == "gradient"

    /** Get gradient config from fill or backgroundColorObj */
    fun getGradientConfig(): GradientConfig? = fill?.gradient ?: backgroundColorObj?.gradient

    /** Get effective corner radius from cornerRadius or borderRadius */
    fun getEffectiveCornerRadius(): Float? = cornerRadius ?: borderRadius

    /** Get effective opacity (0-1) */
    fun getEffectiveOpacity(): Float = opacity?.let { if (it > 1) it / 100 else it } ?: 1f
}
