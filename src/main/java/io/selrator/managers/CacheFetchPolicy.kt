package io.selrator.managers

/**
 * How [CustomerManager.fetch] weighs the cached customer against the network.
 */
enum class CacheFetchPolicy {
    /** The cached customer or a failure; never the network. */
    FROM_CACHE_ONLY,
    /** The cached customer, refreshed in the background; the network when nothing is cached. */
    CACHED_OR_FETCHED,
    /** The cached customer while it is younger than five minutes, else the network. */
    NOT_STALE_CACHED_OR_CURRENT,
    /** Always the network. */
    FETCH_CURRENT,
}
