package io.selrator.generated

import kotlinx.serialization.Serializable

/**
 * Holds text styling values that kotlinx.serialization can read and write. Every property is
 * nullable and defaults to null, so a key that is absent from the input decodes as null.
 */
@Serializable
data class Typography(
        val fontFamily: String? = null,
        val fontSize: Double? = null,
        val fontWeight: Double? = null,
        val fontStyle: String? = null,
        val lineHeight: Double? = null,
        val letterSpacing: Double? = null,
        val textAlign: String? = null,
        val textDecoration: String? = null,
        val textTransform: String? = null,
        val color: String? = null,
        val resolvedColor: String? = null,
        val textColorObj: TextColorObject? = null
)
