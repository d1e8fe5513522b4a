package io.selrator.generated

import kotlinx.serialization.Serializable

/** Serializable shadow; every field defaults to null. */
@Serializable
data class Shadow(
    val color: String? = null,
    val resolvedColor: String? = null,
    val inset: Boolean? = null
)
