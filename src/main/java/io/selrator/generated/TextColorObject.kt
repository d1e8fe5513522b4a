package io.selrator.generated

import kotlinx.serialization.Serializable

/**
 * Text color wrapper. `resolvedColor` is an optional resolved color alongside [gradient].
 */
@Serializable
public data class TextColorObject(
    val type: String,
    val color: String? = null,
    val resolvedColor: String? = null,
    val gradient: GradientConfig? = null,
)
