package io.selrator.core.models

/**
 * Action condition for conditional logic
 */
data class ActionCondition(
    val field: String? = null,
    val operator: String? = null,
    val value: Any? = null
)
