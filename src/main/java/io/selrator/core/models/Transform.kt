package io.selrator.core.models

/**
 * Transform properties for rotation, scale, translation, skew, and anchor point
 */
data class Transform(
    val rotation: Float? = null,
    val rotationX: Float? = null,
    val rotationY: Float? = null,
    val scaleX: Float? = null,
    val scaleY: Float? = null,
    val translateX: Float? = null,
    val translateY: Float? = null,
    val skewX: Float? = null,
    val skewY: Float? = null,
    /** X coordinate of the anchor point (custom pivot point) */
    val anchorX: Float? = null,
    /** Y coordinate of the anchor point (custom pivot point) */
    val anchorY: Float? = null
) {
    /** Check if any transform is defined; the anchor point alone does not count */
    val hasTransform: Boolean
        get() = rotation != null || rotationX != null || rotationY != null ||
                scaleX != null || scaleY != null ||
                translateX != null || translateY != null ||
                skewX != null || skewY != null
}
