package io.selrator.core.models

// MARK: - Access Check Response

data class AccessCheckResponse(
    val accessAllowed: Boolean,
    val restriction: RestrictionDetails? = null,
    val message: String? = null
)
