package io.selrator.generated

import kotlinx.serialization.Serializable

/** Serializable border with optional per-side overrides; every field defaults to null. */
@Serializable
data class Border(
    val color: String? = null,
    val resolvedColor: String? = null,
    val top: BorderSide? = null,
    val right: BorderSide? = null,
    val bottom: BorderSide? = null,
    val left: BorderSide? = null
)
