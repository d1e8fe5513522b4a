/*
 * Turns a caller-held attempt count into a capped, jittered exponential delay and reports when
 * that count reaches the attempt limit.
 */
package io.selrator.util

import kotlin.math.min
import kotlin.random.Random

/**
 * Exponential backoff with jitter, sized for receipt-upload retries:
 * 1s → 2s → 4s → 8s → 16s capped at 60s, max 5 attempts.
 *
 * The only `Random` use is injectable through `jitter`.
 */
data class BackoffPolicy(
    val baseMs: Long = 1_000L,
    val capMs: Long = 60_000L,
    val maxAttempts: Int = 5,
) {
    /**
     * Returns the delay (ms) to wait before retry number [attempt].
     * Caller is responsible for incrementing the attempt counter.
     */
    fun nextDelayMs(attempt: Int, jitter: () -> Double = { Random.nextDouble() }): Long {
        // Negative attempts act as 0 and large ones stop at a shift of 30; attempt 3 gives 1000
        // shl 3 = 8000 ms.
        val exp = min(capMs, baseMs shl (attempt.coerceIn(0, 30)))
        // +/- 50% jitter to spread retries.
        val j = 0.5 + jitter()
        // The default jitter puts the factor in [0.5, 1.5), so 8000 ms becomes 4000 to under 12000
        // ms; the cap is applied before jitter, so results can exceed capMs.
        return (exp * j).toLong()
    }

    fun isExhausted(attemptCount: Int): Boolean = attemptCount >= maxAttempts

    companion object {
        val Receipt: BackoffPolicy = BackoffPolicy()
    }
}
