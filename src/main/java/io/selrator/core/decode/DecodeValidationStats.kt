package io.selrator.core.decode

/** Aggregated schema decode validation counters. */
data class DecodeValidationStats(
    val validationsRun: Int,
    val validationErrors: Int,
    val validatorThrows: Int,
    val errorsByCode: Map<String, Int>,
)
