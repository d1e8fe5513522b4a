/*
 * Holds optional radii for each corner alongside an optional uniform radius.
 */
package io.selrator.core.models

data class BorderRadiusConfig(
    val topLeft: Float? = null,
    val topRight: Float? = null,
    val bottomLeft: Float? = null,
    val bottomRight: Float? = null,
    val uniform: Float? = null
)
