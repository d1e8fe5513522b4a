/*
 * Runs the offerings fetch as an extension on OfferingManager and shares its cachedOfferings,
 * lastFetchTime and currentOfferingIdentifier fields. A successful result is filtered, looked up
 * in one batched store call and enriched before any shared state changes, so a throw partway
 * leaves the previous cache in place. A returned failure and a thrown exception both use the same
 * age check before falling back and emitting a cache_stale_served event.
 */
package io.selrator.managers

import android.util.Log

import io.selrator.core.SelraTorEventBus
import io.selrator.core.models.Offering

private const val TAG = "SelraTor.OfferingManager"

/**
 * Fetches offerings from the backend, drops offerings with a blank identifier, enriches the rest
 * with store products and caches them. On failure a cached list no older than `maxStaleAgeMs`
 * is served instead.
 */
internal suspend fun OfferingManager.doFetch2(forceRefresh: Boolean): Result<List<Offering>> {
    // Step 1 — try the backend
    return try {
        Log.d(TAG, "[BD-FETCH] fetchOfferings: starting (forceRefresh=$forceRefresh)")
        // Failures returned here take the path below the if block, while exceptions thrown here or
        // in the later enrichment steps go to the catch block.
        val backendResult = fetchOfferingsFromBackend()
        if (backendResult.isSuccess) {
            val rawOfferings = backendResult.getOrThrow()

            // ── Identifier guard ──────────────────────────────────────────────────
            val sanitized =
                rawOfferings.filter { offering ->
                    val nonBlank = offering.identifier.trim().isNotEmpty()
                    if (!nonBlank) {
                        Log.w(TAG, "[BD-FETCH] dropping offering with blank identifier (id=${offering.id})")
                    }
                    // Because of trim(), whitespace-only identifiers such as "  " count as blank
                    // and are dropped along with empty ones.
                    nonBlank
                }

            // ── Store enrichment ──────────────────────────────────────────────────
            val allProductIds =
                sanitized
                    .flatMap { offering ->
                        offering.packages.mapNotNull { pkg ->
                            (pkg.metadata?.get("product_identifier") as? String)
                                ?: (pkg.metadata?.get("productId") as? String)
                        }
                    }.distinct()
            // Ids come from package metadata, with product_identifier taking priority over
            // productId and non-String values skipped. distinct() keeps one store request per id,
            // and the store call is skipped when no package has an id.
            val storeProducts = if (allProductIds.isEmpty()) emptyMap() else fetchStoreProducts(allProductIds)
            val enrichedOfferings = sanitized.map { offering -> offering.enrichOffering(storeProducts) }

            // Shared success post-processing (cache write + current-offering resolution)
            cachedOfferings = enrichedOfferings
            // lastFetchTime is set only on success, so both fallback paths measure cache age from
            // the last successful fetch.
            lastFetchTime = System.currentTimeMillis()
            currentOfferingIdentifier = resolveCurrent(enrichedOfferings)?.identifier
            Log.d(TAG, "[BD-FETCH] cached ${enrichedOfferings.size} offerings (current='${currentOfferingIdentifier ?: "null"}')")
            return Result.success(enrichedOfferings)
        }

        // Backend returned failure — evaluate stale cache
        Log.e(TAG, "[BD-FETCH] backend FAILED: ${backendResult.exceptionOrNull()?.message}")
        val age = System.currentTimeMillis() - lastFetchTime
        // The bound is inclusive: with maxStaleAgeMs of 300000, an age of 300000 ms is served and
        // 300001 ms is refused.
        if (cachedOfferings != null && age <= maxStaleAgeMs) {
            Log.w(TAG, "[BD-FETCH] serving stale cache (age=${age}ms)")
            SelraTorEventBus.emit(
                "cache_stale_served",
                mapOf(
                    "cache" to "offerings",
                    "age_ms" to age,
                    "reason" to (backendResult.exceptionOrNull()?.message ?: "backend_failure"),
                ),
            )
            return Result.success(cachedOfferings!!)
        }
        if (cachedOfferings != null) {
            Log.w(TAG, "[BD-FETCH] cache is older than ${maxStaleAgeMs}ms (age=${age}ms) — refusing stale fallback")
        }
        // isSuccess was false, so exceptionOrNull() holds the backend's exception.
        Result.failure(backendResult.exceptionOrNull()!!)
    } catch (e: Exception) {
        Log.e(TAG, "[BD-FETCH] Failed: ${e.message}")
        // Step 2 — if anything threw and a fresh-enough cache exists, serve it
        val age = System.currentTimeMillis() - lastFetchTime
        // This path also covers throws from the store lookup or enrichment, where the cache still
        // holds the previous list.
        if (cachedOfferings != null && age <= maxStaleAgeMs) {
            SelraTorEventBus.emit(
                "cache_stale_served",
                mapOf(
                    "cache" to "offerings",
                    "age_ms" to age,
                    "reason" to (e.message ?: "exception"),
                ),
            )
            return Result.success(cachedOfferings!!)
        }
        Result.failure(e)
    }
}
