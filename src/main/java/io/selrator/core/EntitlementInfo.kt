package io.selrator.core

/** Entitlement information */
data class EntitlementInfo(
    val id: String,
    val isActive: Boolean
)
