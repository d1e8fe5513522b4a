/*
 * Bundles three required, non-null strings, with no defaults and no serialization annotation.
 */
package io.selrator.core.models

data class RestrictionDetails(
    val reason: String,
    val since: String,
    val message: String,
)
