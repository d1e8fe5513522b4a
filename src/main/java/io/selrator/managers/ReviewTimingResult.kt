/*
 * Timing-check outcome: decision, optional reason and optional snapshot of stored metrics.
 */
package io.selrator.managers

data class ReviewTimingResult(
    val shouldRequest: Boolean,
    val reason: String? = null,
    val timingData: Map<String, Any>? = null
)
