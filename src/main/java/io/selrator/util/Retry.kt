/*
 * Runs a block until it returns, sleeping with capped exponential backoff plus jitter between
 * failures; a non-retryable failure or the last attempt's failure is rethrown unchanged.
 */
package io.selrator.util

import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.random.Random

/**
 * Retry [block] up to [maxAttempts] times with exponential backoff and jitter.
 *
 * Backoff: `min(capMs, baseDelayMs * 2^attempt) + random(0 until that / 2)`.
 *
 * - [isRetryable] decides whether a thrown [Throwable] should retry. Defaults
 *   to retrying on anything.
 * - The final exception is rethrown verbatim — non-retryable errors propagate
 *   on the first failure.
 */
suspend inline fun <T> withRetry(
    maxAttempts: Int = 3,
    baseDelayMs: Long = 500L,
    capMs: Long = 5_000L,
    isRetryable: (Throwable) -> Boolean = { true },
    block: () -> T,
): T {
    var lastError: Throwable? = null
    // When maxAttempts is 0 or less the body never runs, so the IllegalStateException at the end
    // is what the caller gets.
    for (attempt in 0 until maxAttempts) {
        try {
            return block()
        } catch (t: Throwable) {
            lastError = t
            val isLast = attempt == maxAttempts - 1
            if (isLast || !isRetryable(t)) throw t
            // With defaults, attempt 1 waits 500 shl 1 = 1000 ms before jitter.
            val rawDelay = min(capMs, baseDelayMs shl attempt)
            // Random.nextLong needs an exclusive upper bound above zero, which rawDelay / 2 only
            // has when rawDelay exceeds 1.
            val jitter = if (rawDelay > 1) Random.nextLong(0L, rawDelay / 2) else 0L
            delay(rawDelay + jitter)
        }
    }
    throw lastError ?: IllegalStateException("withRetry exhausted with no error captured")
}
