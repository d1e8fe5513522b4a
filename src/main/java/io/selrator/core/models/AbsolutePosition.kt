package io.selrator.core.models

/**
 * AbsolutePosition represents an absolute position with x and y coordinates
 */
data class AbsolutePosition(
    val x: Float,
    val y: Float,
    val xUnit: String = "px",
    val yUnit: String = "px"
)
