/*
 * Serializable border description; every field defaults to null, so each may be omitted.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

@Serializable
data class BorderSide(
    val width: Double? = null,
    val color: String? = null,
    val resolvedColor: String? = null,
    val style: String? = null
)
