/*
 * Holds a serializable gradient stop with a color string, a position, and an optional
 * resolvedColor that defaults to null.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

@Serializable
public data class GradientStop (
    val color: String,
    val position: Double,
    val resolvedColor: String? = null,
)
