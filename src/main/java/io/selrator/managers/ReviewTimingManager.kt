/*
 * Keeps review-prompt counters and timestamps in a private SharedPreferences file and decides
 * whether a review may be requested now. Each record method first seeds the store through
 * initialize, then bumps one counter or stamps one time. shouldRequestReview reads every value,
 * runs a fixed chain of checks against ReviewTimingConfig and returns a ReviewTimingResult
 * carrying the first failing reason. All public methods synchronize on the instance, so their
 * nested initialize calls re-enter the same lock. A stored 0 for any date means the event never
 * happened, and the checks rely on that.
 */
package io.selrator.managers

import android.content.Context
import android.content.SharedPreferences

/**
 * Manages review request timing logic to optimize when to show reviews to users.
 */
class ReviewTimingManager(
    private val context: Context,
    private val config: ReviewTimingConfig = ReviewTimingConfig()
) {

    /**
     * Every counter and date lives in this one file; the companion key strings are its schema, so
     * renaming one orphans values already stored on devices.
     */
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences("selrator_review_timing", Context.MODE_PRIVATE)

    /**
     * Initialize app install date if it hasn't been set.
     */
    @Synchronized
    fun initialize() {
        // The install date marks a seeded store: once it is present nothing here reseeds it, and
        // the last-event dates are never written here, so they read back as 0.
        if (!sharedPrefs.contains(KEY_INSTALL_DATE)) {
            sharedPrefs.edit()
                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                .putInt(KEY_SESSION_COUNT, 0)
                .putInt(KEY_SIGNIFICANT_EVENT_COUNT, 0)
                .putInt(KEY_TOTAL_REQUEST_COUNT, 0)
                .apply()
        }
    }

    /**
     * Record a new app session.
     */
    @Synchronized
    fun recordSession() {
        initialize()
        // This read-modify-write runs under the instance lock; apply updates the in-memory values
        // at once, so the next read in this process sees the increment before the disk write
        // finishes.
        val current = sharedPrefs.getInt(KEY_SESSION_COUNT, 0)
        sharedPrefs.edit().putInt(KEY_SESSION_COUNT, current + 1).apply()
    }

    /**
     * Record a significant positive event.
     */
    @Synchronized
    fun recordSignificantEvent() {
        initialize()
        val current = sharedPrefs.getInt(KEY_SIGNIFICANT_EVENT_COUNT, 0)
        sharedPrefs.edit().putInt(KEY_SIGNIFICANT_EVENT_COUNT, current + 1).apply()
    }

    /**
     * Record that a review was requested.
     */
    @Synchronized
    fun recordReviewRequested() {
        initialize()
        val current = sharedPrefs.getInt(KEY_TOTAL_REQUEST_COUNT, 0)
        // The stamp and the count go through one editor so they are applied together.
        sharedPrefs.edit()
            .putLong(KEY_LAST_REQUEST_DATE, System.currentTimeMillis())
            .putInt(KEY_TOTAL_REQUEST_COUNT, current + 1)
            .apply()
    }

    /**
     * Record that user dismissed a review prompt.
     */
    @Synchronized
    fun recordReviewDismissed() {
        initialize()
        sharedPrefs.edit()
            .putLong(KEY_LAST_DISMISSAL_DATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * Record that user completed a review.
     */
    @Synchronized
    fun recordReviewCompleted() {
        initialize()
        sharedPrefs.edit()
            .putLong(KEY_LAST_REVIEW_COMPLETED_DATE, System.currentTimeMillis())
            .apply()
    }

    /**
     * Check if we should request a review based on timing criteria.
     */
    @Synchronized
    fun shouldRequestReview(): ReviewTimingResult {
        // Disabled timing returns true before initialize, so no state is created and timingData
        // stays null.
        if (!config.enableAutomaticTiming) {
            return ReviewTimingResult(true, "Automatic timing disabled")
        }

        // On a fresh store this seeds the install date as now, so the install-age check below then
        // fails unless minDaysSinceInstall is 0 or less.
        initialize()

        val installDate = sharedPrefs.getLong(KEY_INSTALL_DATE, 0)
        val sessionCount = sharedPrefs.getInt(KEY_SESSION_COUNT, 0)
        val significantEventCount = sharedPrefs.getInt(KEY_SIGNIFICANT_EVENT_COUNT, 0)
        val lastRequestDate = sharedPrefs.getLong(KEY_LAST_REQUEST_DATE, 0)
        val lastDismissalDate = sharedPrefs.getLong(KEY_LAST_DISMISSAL_DATE, 0)
        val totalRequestCount = sharedPrefs.getInt(KEY_TOTAL_REQUEST_COUNT, 0)
        val lastReviewCompletedDate = sharedPrefs.getLong(KEY_LAST_REVIEW_COMPLETED_DATE, 0)

        // This snapshot is attached to every result past this point and uses the same keys as
        // getTimingData.
        val timingData = mapOf(
            "installDate" to installDate,
            "sessionCount" to sessionCount,
            "significantEventCount" to significantEventCount,
            "totalRequestCount" to totalRequestCount,
            "lastRequestDate" to lastRequestDate,
            "lastDismissalDate" to lastDismissalDate,
            "lastReviewCompletedDate" to lastReviewCompletedDate
        )

        // 1. If user has already completed a review, don't ask again
        if (lastReviewCompletedDate > 0) {
            return ReviewTimingResult(false, "User has already completed a review", timingData)
        }

        // 2. Check max total requests
        if (totalRequestCount >= config.maxRequestsPerUser) {
            return ReviewTimingResult(false, "Maximum review requests reached", timingData)
        }

        // One now value serves both day computations, so they agree with each other.
        val now = System.currentTimeMillis()

        // 3. Check minimum days since install
        val daysSinceInstall = ((now - installDate) / (24 * 60 * 60 * 1000)).toInt()
        // Whole days come from integer division of milliseconds by 86,400,000, truncated: 3 days
        // 23 hours gives 3, which fails a minimum of 4.
        if (daysSinceInstall < config.minDaysSinceInstall) {
            return ReviewTimingResult(
                false,
                "Only $daysSinceInstall days since install (need ${config.minDaysSinceInstall})",
                timingData
            )
        }

        // 4. Check minimum session count
        if (sessionCount < config.minSessionCount) {
            return ReviewTimingResult(
                false,
                "Only $sessionCount sessions (need ${config.minSessionCount})",
                timingData
            )
        }

        // 5. Check minimum significant events
        if (significantEventCount < config.minSignificantEvents) {
            return ReviewTimingResult(
                false,
                "Only $significantEventCount significant events (need ${config.minSignificantEvents})",
                timingData
            )
        }

        // 6. Check cooldown after the last request or dismissal
        val lastPromptDate = maxOf(lastRequestDate, lastDismissalDate)
        if (lastPromptDate > 0) {
            // This uses the same truncation as install age; with a cooldown of 7, a dismissal 6.5
            // days ago gives 6 and blocks the request.
            val daysSincePrompt = ((now - lastPromptDate) / (24 * 60 * 60 * 1000)).toInt()
            if (daysSincePrompt < config.cooldownAfterDismissal) {
                return ReviewTimingResult(
                    false,
                    "Only $daysSincePrompt days since last request or dismissal (need ${config.cooldownAfterDismissal})",
                    timingData
                )
            }
        }

        // This is reached only when every check passed; the earlier returns mean a reason names
        // just the first unmet condition, even when several fail.
        return ReviewTimingResult(true, "All timing conditions met", timingData)
    }

    /**
     * Get current timing metrics, or null if nothing has been recorded yet.
     */
    @Synchronized
    fun getTimingData(): Map<String, Any>? {
        // Unlike the other methods, this does not call initialize, so it returns null on a
        // never-seeded store instead of creating one.
        if (!sharedPrefs.contains(KEY_INSTALL_DATE)) return null

        return mapOf(
            "installDate" to sharedPrefs.getLong(KEY_INSTALL_DATE, 0),
            "sessionCount" to sharedPrefs.getInt(KEY_SESSION_COUNT, 0),
            "significantEventCount" to sharedPrefs.getInt(KEY_SIGNIFICANT_EVENT_COUNT, 0),
            "totalRequestCount" to sharedPrefs.getInt(KEY_TOTAL_REQUEST_COUNT, 0),
            "lastRequestDate" to sharedPrefs.getLong(KEY_LAST_REQUEST_DATE, 0),
            "lastDismissalDate" to sharedPrefs.getLong(KEY_LAST_DISMISSAL_DATE, 0),
            "lastReviewCompletedDate" to sharedPrefs.getLong(KEY_LAST_REVIEW_COMPLETED_DATE, 0)
        )
    }

    /**
     * Reset all timing data.
     */
    @Synchronized
    fun resetTimingData() {
        // Explicit zeros are written instead of removing keys, and zero still reads as never; the
        // install date restarts at now, so the install-age check and the completed-review block
        // both start over.
        sharedPrefs.edit()
            .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
            .putInt(KEY_SESSION_COUNT, 0)
            .putInt(KEY_SIGNIFICANT_EVENT_COUNT, 0)
            .putLong(KEY_LAST_REQUEST_DATE, 0)
            .putLong(KEY_LAST_DISMISSAL_DATE, 0)
            .putInt(KEY_TOTAL_REQUEST_COUNT, 0)
            .putLong(KEY_LAST_REVIEW_COMPLETED_DATE, 0)
            .apply()
    }

    companion object {
        /**
         * Each key string doubles as the matching timingData map key.
         */
        private const val KEY_INSTALL_DATE = "installDate"
        private const val KEY_SESSION_COUNT = "sessionCount"
        private const val KEY_SIGNIFICANT_EVENT_COUNT = "significantEventCount"
        private const val KEY_LAST_REQUEST_DATE = "lastRequestDate"
        private const val KEY_LAST_DISMISSAL_DATE = "lastDismissalDate"
        private const val KEY_TOTAL_REQUEST_COUNT = "totalRequestCount"
        private const val KEY_LAST_REVIEW_COMPLETED_DATE = "lastReviewCompletedDate"
    }
}
