/*
 * Holds a serializable gradient: a type string, an optional angle that defaults to null, and a
 * list of stops.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

@Serializable
public data class GradientConfig (
    val type: String,
    val angle: Double? = null,
    val stops: List<GradientStop>,
)
