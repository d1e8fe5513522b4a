/*
 * Serializable background description keyed by type, with every other field optional and null by
 * default.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundColorObject(
    val type: String,
    val color: String? = null,
    val resolvedColor: String? = null,
    val opacity: Double? = null,
    val gradient: GradientConfig? = null
)
