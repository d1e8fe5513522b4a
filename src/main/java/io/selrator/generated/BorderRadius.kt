/*
 * Describes rounded-corner radii as optional per-corner values plus a uniform value, each null
 * when not given.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, the null defaults let any field be left out of decoded input.
 */
@Serializable
public data class BorderRadius(
    public val topLeft: Double? = null,
    public val topRight: Double? = null,
    public val bottomLeft: Double? = null,
    public val bottomRight: Double? = null,
    public val uniform: Double? = null,
) {
    public companion object
}
