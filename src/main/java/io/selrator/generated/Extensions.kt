/*
 * Resolves the styling values the model actually uses by chaining nullable fields with elvis
 * operators, preferring a fill or a resolved colour over raw fallbacks. It also adds companion
 * factory functions for common fills, radii and transforms. Background colour comes from the fill
 * through extractBaseColor first, then the background colour object, then the plain string.
 */
package io.selrator.generated

val Appearance.effectiveCornerRadius: Double?
    get() = cornerRadius
    ?: borderRadius

/**
 * Because extractBaseColor never returns null, any non-null fill decides the result, and the two
 * later fallbacks are read only when fill is null.
 */
val Appearance.effectiveBackgroundColor: String?
    get() = fill?.extractBaseColor()
        ?: backgroundColorObj?.resolvedColor
    ?: backgroundColor

/**
 * Either source counts, so a colour fill paired with a gradient backgroundColorObj reports true
 * while effectiveBackgroundColor still comes from the fill.
 */
val Appearance.hasGradient: Boolean
    get() = (fill?.type == "gradient"
    ) || (backgroundColorObj?.type == "gradient"
    )

val Appearance.gradientConfigValue: GradientConfig?
    get() = fill?.gradient
    ?: backgroundColorObj?.gradient

/**
 * Gradients take the first stop, preferring its resolved colour; a missing gradient or an empty
 * stop list falls back to grey, and unknown types behave like colour.
 */
fun FillValue.extractBaseColor(): String = when (this.type) {
    "color" -> this.color ?: "#808080"
    "gradient" -> this.gradient?.stops?.firstOrNull()?.let { stop ->
        stop.resolvedColor ?: stop.color
    } ?: "#808080"
    "image" -> "transparent"
    else -> this.color ?: "#808080"
}

val GradientStop.effectiveColor: String
    get() = this.resolvedColor ?: this.color

val Shadow.effectiveColor: String?
    get() = this.resolvedColor ?: this.color

val Shadow.isInset: Boolean
    get() = this.inset ?: false

val Border.effectiveColor: String?
    get() = this.resolvedColor ?: this.color

val Border.hasIndividualSides: Boolean
    get() = (this.top != null) ||
      (this.right != null) ||
      (this.bottom != null) ||
      (this.left != null)

val BorderSide.effectiveColor: String?
    get() = this.resolvedColor ?: this.color

/**
 * Example: with uniform null and all four corners 4.0 the result is 4.0, while corners of 4.0 and
 * 6.0 give null.
 */
val BorderRadius.effectiveUniform: Double?
    get() = this.uniform ?: if (this.topLeft == this.topRight &&
  this.topRight == this.bottomLeft &&
  this.bottomLeft == this.bottomRight) this.topLeft
else null

val Transform.hasTransform: Boolean
    get() = (this.rotation != null ||
      this.rotationX != null ||
      this.rotationY != null ||
      this.scaleX != null ||
      this.scaleY != null ||
      this.translateX != null ||
      this.translateY != null)

fun FillValue.Companion.color(hexColor: String, opacity: Double = 1.0): FillValue = FillValue(
    type = "color",
    color = hexColor,
    opacity = opacity
)

fun FillValue.Companion.linearGradient(angle: Double, stops: List<GradientStop>):
    FillValue = FillValue(
    type = "gradient",
    gradient = GradientConfig(type = "linear", angle = angle, stops = stops)
)

fun FillValue.Companion.radialGradient(stops: List<GradientStop>): FillValue = FillValue(
  type = "gradient",
  gradient = GradientConfig(type = "radial", stops = stops)
)

fun FillValue.Companion.image(
  url: String,
  fit: String = "fill",
  position: String = "center"
): FillValue = FillValue(
  type = "image",
  image = ImageFillConfig(url = url, fit = fit, position = position)
)

fun BorderRadius.Companion.all(radius: Double): BorderRadius =
    BorderRadius(uniform = radius
)

/**
 * Rotation, scale and translation are set non-null here, so hasTransform is true even for this
 * identity.
 */
fun Transform.Companion.identity(): Transform = Transform(
  rotation = 0.0,
  scaleX = 1.0,
  scaleY = 1.0,
  translateX = 0.0,
  translateY = 0.0
)

private val FillValue.companion: FillValueCompanion
    get() = FillValueCompanion

private val BorderRadius.companion: BorderRadiusCompanion
    get() = BorderRadiusCompanion

private val Transform.companion: TransformCompanion
    get() = TransformCompanion
