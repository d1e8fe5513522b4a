/*
 * Intercept rules for a presented survey: it shows to a sampled share of calls, and not again for
 * the same survey within the cooldown.
 */
package io.selrator.survey

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

data class SurveyInterceptConfig(val sampleRate: Double = 1.0, val cooldownMs: Long = 0L)

open class SurveyInterceptManager {
    private val lastShown = ConcurrentHashMap<String, Long>()

    /** True when the survey may show now; it is then remembered as shown. */
    open fun shouldIntercept(surveyId: String, config: SurveyInterceptConfig): Boolean {
        val now = System.currentTimeMillis()
        if (lastShown[surveyId]?.let { now - it < config.cooldownMs } == true) return false
        if (Random.nextDouble() >= config.sampleRate) return false
        lastShown[surveyId] = now
        return true
    }
}
