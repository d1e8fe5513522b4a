/*
 * Holds optional customer contact fields and a free-form string map, all defaulting to null, so
 * kotlinx.serialization can encode or decode partial data.
 */
package io.selrator.core.models

import kotlinx.serialization.Serializable

// ============================================================
// Identity Types
// ============================================================

@Serializable
data class CustomerAttributes(
    val email: String? = null,
    val phoneNumber: String? = null,
    val displayName: String? = null,
    val custom: Map<String, String>? = null
) {
    companion object
}
