/*
 * Makes concurrent purchase requests for the same product ID share one pending result. acquire
 * either returns the open deferred (follower) or registers a new one (allocator). The allocator
 * must later call complete, which removes the entry and resolves it for every waiter. All access
 * to the map goes through one mutex.
 */
package io.selrator.managers

import io.selrator.models.PurchaseResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Prevents concurrent purchase launches for the same product ID.
 * If [acquire] is called for a product that is already in flight, it returns
 * the existing [CompletableDeferred] so the caller can await the in-progress result
 * rather than launching a second Google Play billing UI.
 */
class PurchaseCoalescer {
    private val inFlight = mutableMapOf<String, CompletableDeferred<PurchaseResult>>()
    private val mutex = Mutex()

    /**
     * Acquire a slot for [productId].
     * Returns the [CompletableDeferred] to wait on and a flag indicating
     * whether this caller is the allocator (true = call the billing API).
     */
    suspend fun acquire(productId: String): Pair<CompletableDeferred<PurchaseResult>, Boolean> =
        mutex.withLock {
            val existing = inFlight[productId]
            // An entry that has already completed is replaced rather than shared, so a new request
            // never receives a stale finished result.
            if (existing != null && !existing.isCompleted) {
                return@withLock existing to false // caller is a follower
            }
            val deferred = CompletableDeferred<PurchaseResult>()
            inFlight[productId] = deferred
            deferred to true // caller is the allocator
        }

    /** Called by the allocator once the Google Play result is known. */
    suspend fun complete(productId: String, result: PurchaseResult) {
        mutex.withLock {
            // The entry is removed before it is resolved, so the next acquire starts a fresh
            // purchase. If no entry exists, the result is silently dropped.
            inFlight.remove(productId)?.complete(result)
        }
    }

    /**
     * The count is read under the mutex, so it is consistent with concurrent acquire and complete
     * calls.
     */
    suspend fun inFlightCount(): Int = mutex.withLock { inFlight.size }
}
