/*
 * Holds cache and renderer-update settings as an immutable value, with three preset instances and
 * a factory that overlays a server JSON document onto a base config. The presets are built once in
 * the companion. fromServerJson takes each field from the JSON only when its key is present and
 * otherwise from the base, so a partial document changes only the fields it names. No value is
 * checked or clamped, so a negative age or size from the server passes through unchanged.
 */
package io.selrator.core

import org.json.JSONObject

/**
 * Cache configuration for SDK performance optimization.
 */
data class CacheConfig(
    val enableDiskCache: Boolean = true,
    val maxCacheAge: Long = 604800000L,
    val preloadAssets: Boolean = true,
    val backgroundUpdateEnabled: Boolean = true,
    val maxCacheSizeBytes: Long = 52428800L,

    // Renderer cache settings
    /** Auto-update renderer assets */
    val rendererAutoUpdate: Boolean = true,

    /** Pin specific renderer version, null = use latest */
    val rendererVersionPin: String? = null,

    /** How often to check for renderer updates (milliseconds) */
    val rendererCheckInterval: Long = 86400000L,
) {
    /**
     * AGGRESSIVE matches DEFAULT except for a larger maxCacheAge and rendererCheckInterval.
     * NO_CACHE changes only the disk cache and auto-update flags, so age, size, preload and
     * interval stay at their default values.
     */
    companion object {
        /** Default configuration */
        val DEFAULT = CacheConfig()

        /** Disk cache and renderer auto-update turned off */
        val NO_CACHE = CacheConfig(
            enableDiskCache = false,
            rendererAutoUpdate = false,
        )

        /** Aggressive caching (maximum performance) */
        val AGGRESSIVE = CacheConfig(
            enableDiskCache = true,
            maxCacheAge = 2592000000L,
            preloadAssets = true,
            backgroundUpdateEnabled = true,
            maxCacheSizeBytes = 52428800L,
            rendererAutoUpdate = true,
            rendererVersionPin = null,
            rendererCheckInterval = 604800000L,
        )

        /**
         * Merge a server-pushed SDK config document with local defaults.
         *
         * Keys match the data class field names, except that [enableDiskCache]
         * is read from `enabled`. Fields are overlaid only when present in
         * [json]; absent fields fall back to [defaults].
         * [rendererVersionPin] is never overlaid from the server.
         */
        fun fromServerJson(json: JSONObject, defaults: CacheConfig = DEFAULT): CacheConfig {
            // Each field is checked with has() first and then read with opt*, using the base value
            // as the fallback. A key that is present but cannot be read as the field's type
            // therefore also yields the base value. For example, {"enabled": false, "maxCacheAge":
            // 1000} over DEFAULT gives enableDiskCache false and maxCacheAge 1000, and every other
            // field comes from DEFAULT.
            return CacheConfig(
                enableDiskCache =
                    if (json.has("enabled"))
                        json.optBoolean("enabled", defaults.enableDiskCache)
                    else defaults.enableDiskCache,
                maxCacheAge =
                    if (json.has("maxCacheAge"))
                        json.optLong("maxCacheAge", defaults.maxCacheAge)
                    else defaults.maxCacheAge,
                preloadAssets =
                    if (json.has("preloadAssets"))
                        json.optBoolean("preloadAssets", defaults.preloadAssets)
                    else defaults.preloadAssets,
                backgroundUpdateEnabled =
                    if (json.has("backgroundUpdateEnabled"))
                        json.optBoolean("backgroundUpdateEnabled", defaults.backgroundUpdateEnabled)
                    else defaults.backgroundUpdateEnabled,
                maxCacheSizeBytes =
                    if (json.has("maxCacheSizeBytes"))
                        json.optLong("maxCacheSizeBytes", defaults.maxCacheSizeBytes)
                    else defaults.maxCacheSizeBytes,
                rendererAutoUpdate =
                    if (json.has("rendererAutoUpdate"))
                        json.optBoolean("rendererAutoUpdate", defaults.rendererAutoUpdate)
                    else defaults.rendererAutoUpdate,
                rendererVersionPin = defaults.rendererVersionPin, // never from the server
                rendererCheckInterval =
                    if (json.has("rendererCheckInterval"))
                        json.optLong("rendererCheckInterval", defaults.rendererCheckInterval)
                    else defaults.rendererCheckInterval,
            )
        }
    }
}
