package io.selrator.core.models

/** Gradient configuration for paywall backgrounds and buttons. */
data class GradientConfig(
    val type: String = "linear",
    val angle: Float = 0f,
    val stops: List<GradientStop> = emptyList()
)
