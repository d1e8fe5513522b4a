/*
 * Thresholds that ReviewTimingManager.shouldRequestReview checks; day values are whole days.
 */
package io.selrator.managers

data class ReviewTimingConfig(
    val minSessionCount: Int = 3,
    val minDaysSinceInstall: Int = 4,
    val minSignificantEvents: Int = 1,
    val cooldownAfterDismissal: Int = 7,
    val maxRequestsPerUser: Int = 3,
    val enableAutomaticTiming: Boolean = true,
)
