package io.selrator.core.utils

/**
 * Parameters for positioning modal content.
 */
data class ContentLayoutParams(
    /** Width of the content */
    val width: Int,
    /** Height of the content */
    val height: Int,
    /** Gravity used to align the content */
    val gravity: Int,
    /** Max height as fraction of screen (0.0-1.0) */
    val maxHeightPercent: Float = 1.0f,
    /** Max width as fraction of screen (0.0-1.0), null for unconstrained */
    val maxWidthPercent: Float? = null,
    /** Horizontal margin in dp */
    val marginHorizontalDp: Int = 0,
    /** Corner radius in dp */
    val cornerRadiusDp: Float = 0f,
    /** Whether to show scrim backdrop */
    val showScrim: Boolean = false,
    /** Whether backdrop tap dismisses the dialog */
    val scrimDismissable: Boolean = true,
)
