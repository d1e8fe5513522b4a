/*
 * Holds optional interaction settings, each defaulting to null when unset.
 */
package io.selrator.core.models

data class InteractionMetadata(
    val enabled: Boolean? = null,
    val hoverEffect: String? = null,
    val activeEffect: String? = null,
    val disabledOpacity: Float? = null
)
