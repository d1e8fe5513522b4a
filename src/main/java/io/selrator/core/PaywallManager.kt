/*
 * Loads paywall configurations from backend edge functions, with a per-user memory map and an
 * optional disk cache in front of the network, and falls back to stale disk data when the network
 * call throws. Published, draft and cached responses all go through parseFetchPaywallResponse,
 * which takes the phone_portrait configuration, decodes it in parseConfiguration with variable
 * substitution, and then builds a fuller rendererJson. A successful fetch emits paywall_resources
 * and paywall_fetched events on SelraTorEventBus and may apply a cache config sent by the server.
 * setCurrentUserId should be called before fetching, because every fetch reads it for the cache
 * key and the request body. Preview, draft and list calls never read or write the caches.
 */
package io.selrator.core

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.selrator.core.decode.NormalizedToTyped
import io.selrator.core.models.AppStoreIntegration
import io.selrator.core.models.LegalUrls
import io.selrator.core.models.MobileDisplayConfig
import io.selrator.core.models.OAuthProviderConfigs
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.PlatformRenderConfig
import io.selrator.core.models.WallNatWebConfig
import io.selrator.core.utils.GsonFactory
import io.selrator.managers.ApiClient
import io.selrator.managers.DeviceManager

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * cacheManager and deviceManager are optional. Without cacheManager, only the in-memory map caches
 * and there is no stale fallback. Without deviceManager, no device variables take part in dynamic
 * value resolution.
 */
class PaywallManager(
    private val config: SelraTorConfig,
    private val apiKey: String,
    private val cacheManager: SelraTor.CacheManagerInterface? = null,
    private val apiClient: ApiClient,
    private val deviceManager: DeviceManager? = null
) {

    companion object {
        private const val TAG = "PaywallManager"

        /**
         * Safely extract a list of URL strings from the `resources` JSON object.
         * Returns an empty list if the key is missing, null, or not an array.
         * Empty entries are skipped.
         */
        private fun resourceUrls(resources: JSONObject, key: String): List<String> {
            // optJSONArray returns null both for a missing key and for a non-array value, so both
            // cases give an empty list.
            val arr = resources.optJSONArray(key) ?: return emptyList()
            // Entries are read by index with an empty fallback, and empty results are dropped. For
            // example, ["a.png", ""] yields ["a.png"].
            return (0 until arr.length()).mapNotNull { i -> arr.optString(i, "").takeIf { it.isNotEmpty() } }
        }
    }

    /**
     * SupervisorJob keeps one failed background revalidation from cancelling the scope, so later
     * launches still run. The IO dispatcher suits their network work.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by buildCacheKey output, so one identifier fetched under two users takes two entries.
     * An entry is replaced on each successful network or disk load and is removed only by
     * clearCache.
     */
    private val memoryCache = ConcurrentHashMap<String, PaywallConfiguration>()
    /**
     * Read on every published fetch, both for the cache key and for the app_user_id in the request
     * body. Null means anonymous.
     */
    private var currentUserId: String? = null
    /**
     * Shared by every JSON-to-model conversion in parseConfiguration and
     * parseFetchPaywallResponse.
     */
    private val gson: Gson = GsonFactory.create()

    /**
     * Recomputed from config.functionsUrl on each access, so it follows the proxy setting.
     * fetchPreviewPaywall appends the encoded token as a query parameter.
     */
    private val previewPaywallEndpoint: String
        get() = "${config.functionsUrl}/get-preview-paywall"

    /**
     * Set the current user ID for cache key isolation.
     * Each user gets their own paywall cache.
     */
    fun setCurrentUserId(userId: String?) {
        // The memory cache is not cleared here. The previous user's entries stay under their own
        // prefix and are simply no longer looked up.
        currentUserId = userId
        log("Current user set: ${userId ?: "<anon>"}")
    }

    /**
     * Build a user-scoped cache key.
     * Format: "{userId}:{identifier}" or "anon:{identifier}"
     *
     * @param identifier The paywall identifier
     */
    private fun buildCacheKey(identifier: String): String {
        // Example: user "u42" and identifier "main" give "u42:main", and with no user the key is
        // "anon:main".
        val userId = currentUserId ?: "anon"
        return "$userId:$identifier"
    }

    /**
     * Extract paywall resource URLs from raw JSON and emit a `paywall_resources`
     * event.
     *
     * Skipped when [renderStrategy] is "webview".
     *
     * Resources live at `data.resources` with shape:
     * `{ images: [], videos: [], lottie: [], fonts: [{ family, url, googleFontUrl, weight, style }] }`
     */
    private fun emitPaywallResources(identifier: String, rawJson: String, renderStrategy: String?) {
        // The comparison ignores case, so "WebView" also skips. A null strategy falls through, and
        // resources are emitted.
        if (renderStrategy?.lowercase() == "webview") return
        try {
            val root = JSONObject(rawJson)
            // If the data or resources object is missing, the method returns quietly without
            // emitting an event.
            val resources = root.optJSONObject("data")?.optJSONObject("resources") ?: return
            val images = resourceUrls(resources, "images")
            val videos = resourceUrls(resources, "videos")
            val lottie = resourceUrls(resources, "lottie")
            val fonts = fontFaces(resources)
            // Subscribers only ever see paywalls that carry at least one image, video, lottie or
            // font entry.
            if (images.isEmpty() && videos.isEmpty() && lottie.isEmpty() && fonts.isEmpty()) return
            log("Paywall resources for $identifier: ${images.size} image(s), ${videos.size} video(s), ${lottie.size} lottie, ${fonts.size} font(s)")
            SelraTorEventBus.emit("paywall_resources", mapOf(
                "identifier" to identifier,
                "images" to images,
                "videos" to videos,
                "lottie" to lottie,
                "fonts" to fonts
            ))
        } catch (e: Exception) {
            // Malformed JSON only logs a warning. Resource extraction never turns the calling
            // fetch into a failure.
            Log.w(TAG, "Failed to parse paywall resources for $identifier", e)
        }
    }

    /**
     * Safely extract font face descriptors from the `resources` JSON object.
     * Each entry needs a `family` and a `url` or `googleFontUrl`;
     * `weight` and `style` are optional.
     */
    private fun fontFaces(resources: JSONObject): List<Map<String, Any?>> {
        val arr = resources.optJSONArray("fonts") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            val family = obj.optString("family", "").ifEmpty { return@mapNotNull null }
            val url = obj.optString("url", "").ifEmpty { null }
            val googleFontUrl = obj.optString("googleFontUrl", "").ifEmpty { null }
            // Example: {family: "Inter", googleFontUrl: "…"} is kept with url null, weight 400 and
            // style "normal", while {family: "Inter"} alone is dropped here.
            if (url == null && googleFontUrl == null) return@mapNotNull null
            mapOf<String, Any?>(
                "family" to family,
                "url" to url,
                "googleFontUrl" to googleFontUrl,
                "weight" to obj.optInt("weight", 400),
                "style" to obj.optString("style", "normal")
            )
        }
    }

    /**
     * Emit a `paywall_fetched` event on [SelraTorEventBus] for a successfully
     * fetched configuration, including WebView preload hints when present.
     */
    private fun emitPaywallFetchedIfSuccess(
        identifier: String,
        result: Result<PaywallConfiguration>,
    ): Result<PaywallConfiguration> {
        // Failures pass through untouched, so paywall_fetched fires only for successful results,
        // whether they come from memory, disk, network or the stale fallback.
        val config = result.getOrNull() ?: return result
        val webview = config.wallNatWebConfig?.webviewConfig
        // strategy and delayMs are added only when the WebView config supplies them, so
        // subscribers must allow for their absence.
        val properties = mutableMapOf<String, Any>("identifier" to identifier)
        webview?.preloadStrategy?.let { properties["strategy"] = it }
        webview?.preloadDelayMs?.let { properties["delayMs"] = it }
        // Warn if the WebView module is linked but its pool manager never subscribed.
        SelraTorEventBus.warnIfModuleLinkedButNoSubscriber(
            eventType = "paywall_fetched",
            moduleClassName = "io.selrator.webview.WebViewPoolManager",
            moduleName = "selrator-webview",
            registrationHint = "Ensure DependencyContainer initialises the WebView pool manager (touched at SDK configure time) so its subscription wires.",
        )
        SelraTorEventBus.emit("paywall_fetched", properties)
        // The same result is returned, so callers can wrap their return expressions in this call.
        return result
    }

    /**
     * Fetch a paywall configuration with caching
     * 1. Check memory cache
     * 2. Check disk cache
     * 3. Fetch from API if needed
     *
     * @param identifier Paywall identifier
     * @param forceNetwork Bypass cache and force network fetch
     */
    suspend fun fetchPaywall(
        identifier: String,
        forceNetwork: Boolean = false
    ): Result<PaywallConfiguration> {
        // The key is computed once, before any suspension, so the stale fallback in the catch
        // block reads the same entry even if the user changes mid-fetch.
        val cacheKey = buildCacheKey(identifier)

        return try {
            log("Fetching paywall: $identifier (cacheKey=$cacheKey, forceNetwork=$forceNetwork)")

            // 1. Memory cache check (skip if forceNetwork)
            if (!forceNetwork) {
                // A memory hit returns at once, without touching disk or network and without
                // emitting paywall_resources again.
                val memCached = memoryCache[cacheKey]
                if (memCached != null) {
                    log("Using memory-cached paywall: $cacheKey")
                    return emitPaywallFetchedIfSuccess(identifier, Result.success(memCached))
                }
            }

            // 2. Disk cache check (skip if forceNetwork)
            if (!forceNetwork) {
                // The disk cache holds the raw response body, so it is parsed again through the
                // same path as a network response.
                val diskCacheable = cacheManager?.getCachedPaywall(cacheKey)
                if (diskCacheable != null) {
                    log("Using disk-cached paywall: $cacheKey")
                    val configResult = parsePaywallFromJson(diskCacheable)
                    val diskConfig = configResult.getOrNull()
                    // Only a successful parse is promoted to memory. A failed parse is still
                    // returned below, and background revalidation still runs.
                    if (diskConfig != null) {
                        memoryCache[cacheKey] = diskConfig
                        emitPaywallResources(identifier, diskCacheable, diskConfig.wallNatWebConfig?.renderStrategy)
                    }

                    // 3a. Background revalidation if enabled
                    if (config.cacheConfig.backgroundUpdateEnabled) {
                        log("Background-revalidating: $cacheKey")
                        // The relaunched call passes forceNetwork = true, which skips both cache
                        // checks, so it recurses no further. Its result is discarded: only its
                        // cache writes and events matter, and the caller has already received the
                        // cached config.
                        bgScope.launch {
                            runCatching { fetchPaywall(identifier, forceNetwork = true) }
                        }
                    }

                    return emitPaywallFetchedIfSuccess(identifier, configResult)
                }
            }

            // 3b. Fetch from API
            log("Fetching paywall from network: $identifier")

            // Both cache lookups were skipped or missed, so the configuration is requested from
            // the network.
            val jsonBody = JSONObject().apply {
                put("paywall_identifier", identifier)
                // Include app_user_id if available
                currentUserId?.let { put("app_user_id", it) }
            }

            // Any exception thrown by this call, other than a cancellation, jumps to the catch block
            // and its stale-cache fallback.
            val rawResponse = apiClient.edgeFunctionPost("fetch-paywall", jsonBody)
            // Parse problems do not throw here, because parseFetchPaywallResponse returns a
            // failure. A malformed body therefore skips the stale fallback and its failure is
            // returned directly.
            val result = parseFetchPaywallResponse(rawResponse, isDraft = false)

            // Update caches on success
            if (result.isSuccess) {
                val config = result.getOrNull()
                if (config != null) {
                    memoryCache[cacheKey] = config
                    // The raw body is stored rather than the parsed config, matching what the disk
                    // branch above parses again.
                    cacheManager?.cachePaywall(cacheKey, rawResponse)
                    log("Cached paywall to disk: $cacheKey")
                    emitPaywallResources(identifier, rawResponse, config.wallNatWebConfig?.renderStrategy)
                }

                // Parse and apply server-provided cacheConfig if present
                applyServerCacheConfig(rawResponse)
            }

            emitPaywallFetchedIfSuccess(identifier, result)
        } catch (e: CancellationException) {
            // A cancelled caller stops here; no stale fallback is served.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching paywall", e)

            // Try stale cache as fallback (up to 24 hours old)
            val staleJson = cacheManager?.getCachedPaywall(cacheKey)
            if (staleJson != null) {
                // The ?. call above has already proved cacheManager non-null, and since it is a
                // private val the compiler smart-casts it here.
                val ageMs = cacheManager.getCachedPaywallAgeMs(cacheKey)
                // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
                val maxStaleAge = 86_400_000L // 24 hours

                // An unknown age (null) is accepted. Example: an age of 3,600,000 ms is served,
                // while 90,000,000 ms is refused and the original exception is returned.
                if (ageMs != null && ageMs > maxStaleAge) {
                    Log.w(TAG, "Cache exceeded 24h stale limit — refusing stale fallback for $cacheKey")
                    return Result.failure(e)
                }

                log("Network failed, using stale disk cache: $cacheKey")
                val props = mutableMapOf<String, Any>(
                    "cache" to "paywall",
                    "identifier" to identifier,
                    "reason" to (e.message ?: "exception"),
                )
                if (ageMs != null) props["age_ms"] = ageMs
                // The event fires before parsing, so it is emitted even if the stale JSON then
                // fails to parse.
                SelraTorEventBus.emit("cache_stale_served", props)
                // The stale result is not written back to the memory cache, so the next call tries
                // disk and network again.
                return emitPaywallFetchedIfSuccess(identifier, parsePaywallFromJson(staleJson))
            }

            // No disk entry exists, so the caller receives the original exception.
            Result.failure(e)
        }
    }

    /**
     * Disk-cached data is always parsed as a published, non-draft response.
     */
    private fun parsePaywallFromJson(jsonString: String): Result<PaywallConfiguration> {
        return parseFetchPaywallResponse(jsonString, isDraft = false)
    }

    /**
     * Fetch a preview paywall using a token
     * @param token Preview token from notification or URL
     */
    suspend fun fetchPreviewPaywall(token: String): Result<PreviewPaywallResult> {
        return try {
            log("Fetching preview paywall for token: $token")

            // URLEncoder applies form encoding, so spaces in the token become "+".
            val url = "$previewPaywallEndpoint?token=${URLEncoder.encode(token, "UTF-8")}"
            val responseBody = apiClient.edgeFunctionGet(url)

            log("Preview response body length: ${responseBody.length}")

            // Parse response
            val jsonResponse = JSONObject(responseBody)

            // A missing success field counts as failure, and the server's error text is used as
            // the exception message.
            if (!jsonResponse.optBoolean("success", false)) {
                val error = jsonResponse.optString("error", "Unknown error")
                return Result.failure(Exception(error))
            }

            val wallJson = jsonResponse.optJSONObject("wall") ?: return Result.failure(Exception("No wall data in response"))

            // Parse wall data
            val wallId = wallJson.getString("id")
            val identifier = wallJson.optString("identifier", wallId)
            val name = wallJson.optString("name", "Preview Paywall")
            val version = wallJson.optInt("version", 1)
            val projectName = wallJson.optJSONObject("project")?.optString("name")

            // Get configuration from draft or published
            val draftConfig = wallJson.optJSONObject("wall_config_draft")
            val publishedConfig = wallJson.optJSONObject("wall_config_published")
            // A draft configuration takes precedence over the published one whenever both exist.
            val configJson = draftConfig ?: publishedConfig ?: return Result.failure(Exception("No configuration found in wall"))

            // Parse the configuration
            val config = parseConfiguration(wallId, identifier, name, version, configJson.toString())

            val previewResult = PreviewPaywallResult(
                token = token,
                wallId = wallId,
                name = name,
                identifier = identifier,
                projectName = projectName,
                configuration = config,
                isDraft = draftConfig != null // If we got draft, it's from drafts
            )

            log("Successfully fetched preview paywall: $name (isDraft: ${previewResult.isDraft})")
            Result.success(previewResult)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching preview paywall", e)
            Result.failure(e)
        }
    }

    private fun parseConfiguration(
        id: String,
        identifier: String,
        name: String,
        version: Int,
        configJsonString: String
    ): PaywallConfiguration {
        // Validate data format against normalized schema
        NormalizedToTyped.validateAndLog(configJsonString)

        val configJson = JSONObject(configJsonString)

        // Extract variables first so we can resolve dynamic values in components
        val variables = configJson.optJSONObject("variables")?.let { varsJson ->
            val type = object : TypeToken<Map<String, Any?>>() {}.type
            // Gson can return null for a JSON null literal, which is mapped to an empty map.
            gson.fromJson<Map<String, Any?>>(varsJson.toString(), type) ?: emptyMap()
        } ?: emptyMap()

        // Device-derived variables, so dynamic node properties can resolve against the device.
        val deviceSystemVars: Map<String, Any> = deviceManager?.let {
            VariableResolver.buildDeviceVariables(it.getDeviceInfo())
        } ?: emptyMap()

        // Merge user variables with device variables (device values override user values
        // with the same key).
        val mergedVariables: Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
            // User variables go in first and device variables second, so device values win.
            // Example: user {"x":"a"} and device {"x":"b"} resolve x to "b".
            putAll(variables)
            putAll(deviceSystemVars)
        }

        // Process components JSON array before deserialization,
        // resolving dynamic values with the merged variables
        val componentsJsonArray = configJson.optJSONArray("components")
        val components = if (componentsJsonArray != null) {
            // Parse to Map list, process with merged variables for dynamic resolution, then deserialize.
            // Without variables, the round-trip is skipped.
            if (mergedVariables.isNotEmpty()) {
                val listType = object : TypeToken<List<Map<String, Any?>>>() {}.type
                // Components are first decoded as generic maps, so DynamicValues can substitute
                // values into any nested property before the typed decode below.
                val rawComponents: List<Map<String, Any?>> = gson.fromJson(componentsJsonArray.toString(), listType)
                val processedComponents = rawComponents.map { component ->
                    DynamicValues.processFullComponent(component, mergedVariables.filterValues { it != null } as Map<String, Any>)
                }
                // Re-serialize the processed components and deserialize to PaywallComponent list
                val processedJson = gson.toJson(processedComponents)
                val componentListType = object : TypeToken<List<PaywallComponent>>() {}.type
                // Re-serialising the processed maps lets Gson build PaywallComponent objects from
                // the substituted values with the same rules as the direct branch.
                gson.fromJson<List<PaywallComponent>>(processedJson, componentListType)
            } else {
                val listType = object : TypeToken<List<PaywallComponent>>() {}.type
                gson.fromJson<List<PaywallComponent>>(componentsJsonArray.toString(), listType)
            }
        } else {
            emptyList()
        }
        val totalVarCount = mergedVariables.size
        if (totalVarCount > 0) {
            log("Resolved dynamic values for ${components.size} components using $totalVarCount variables")
        }
        log("Parsed ${components.size} components")

        // Parse theme
        val theme = configJson.optJSONObject("theme")?.let { apiClient.jsonObjectToMap(it) }

        // Variables as plain strings for the typed view
        val variableStrings = configJson.optJSONObject("variables")?.let { varsObj ->
            val result = LinkedHashMap<String, String>()
            // Built from the raw variables object, so device variables never appear in the typed
            // variables map. optString renders non-string values as text, so 5 becomes "5".
            varsObj.keys().forEach { key -> result[key] = varsObj.optString(key, "") }
            result
        }

        // Parse localizations (supports N locales: { "de": { "key": "..." }, "fr": {...} })
        val localizations = configJson.optJSONObject("localizations")?.let { locObj ->
            parseLocalizations(locObj)
        }

        // Parse base locale (defaults to "en")
        val baseLocale = configJson.optString("baseLocale", "en").ifEmpty { "en" }
        // Parse variable localizations
        // Multi-locale format: { "PACKAGE_1": { "en": "...", "de": "...", "fr": "..." } }
        val variableLocalizations = configJson.optJSONObject("variableLocalizations")?.let { varLocObj ->
            parseLocalizations(varLocObj)
        }

        // Parse mobile display config
        val mobileDisplay = configJson.optJSONObject("mobileDisplay")?.let { mdObj ->
            gson.fromJson(mdObj.toString(), MobileDisplayConfig::class.java)
        }

        // Parse legal URLs configuration
        val legalUrls = configJson.optJSONObject("legalUrls")?.let { luObj ->
            gson.fromJson(luObj.toString(), LegalUrls::class.java)
        }

        // Parse WallNat Web configuration
        val wallNatWebConfig = configJson.optJSONObject("wallNatWebConfig")?.let { wnwObj ->
            gson.fromJson(wnwObj.toString(), WallNatWebConfig::class.java)
        }

        // Parse Platform Render configuration
        val platformRenderConfig = configJson.optJSONObject("platformRenderConfig")?.let { prcObj ->
            gson.fromJson(prcObj.toString(), PlatformRenderConfig::class.java)
        }

        // Parse OAuth provider configuration
        val oauthProviders = configJson.optJSONObject("oauth_providers")?.let { oauthObj ->
            gson.fromJson(oauthObj.toString(), OAuthProviderConfigs::class.java)
        }
        if (oauthProviders != null) {
            log("Parsed OAuth providers: google=${oauthProviders.google != null}, facebook=${oauthProviders.facebook != null}, apple=${oauthProviders.apple != null}")
        }

        // Parse App Store Integration configuration
        // Check both camelCase and snake_case keys from server
        val appStoreIntegration = (configJson.optJSONObject("appStoreIntegration")
            ?: configJson.optJSONObject("app_store_integration"))?.let { asObj ->
            try {
                gson.fromJson(asObj.toString(), AppStoreIntegration::class.java)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to parse appStoreIntegration: ${e.message}")
                null
            }
        }
        if (appStoreIntegration != null) {
            log("Parsed appStoreIntegration: autoSelectBestOffer=${appStoreIntegration.autoSelectBestOffer}, showIntroPrice=${appStoreIntegration.showIntroPrice}, showFreeTrial=${appStoreIntegration.showFreeTrial}")
        }

        // Build rendererJson for WebView rendering (full config including id, identifier, name)
        val rendererJson = JSONObject().apply {
            put("id", id)
            put("identifier", identifier)
            put("name", name)
            put("version", version)
            configJson.keys().forEach { key -> put(key, configJson.get(key)) }
        }.toString()

        log("Built rendererJson for WebView: ${rendererJson.length} chars")

        // Build the typed view from the response.
        val typed = PaywallConfiguration(
            id = id,
            identifier = identifier,
            name = name,
            components = components,
            version = version,
            theme = theme,
            variables = variableStrings,
            localizations = localizations,
            variableLocalizations = variableLocalizations,
            mobileDisplay = mobileDisplay,
            baseLocale = baseLocale,
            wallNatWebConfig = wallNatWebConfig,
            legalUrls = legalUrls,
            platformRenderConfig = platformRenderConfig,
            appStoreIntegration = appStoreIntegration,
            oauthProviders = oauthProviders,
            rendererJson = rendererJson,
        )

        // Merge the parsed-typed view over the full raw response dict
        val rawDict = runCatching {
            gson.fromJson<Map<String, Any?>>(
                configJsonString,
                object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type,
            )
        }.getOrNull().orEmpty()
        // If the raw parse fails or yields nothing, the typed view is returned alone.
        return if (rawDict.isEmpty()) typed else {
            val merged = LinkedHashMap<String, Any?>().apply {
                putAll(rawDict)
                // Raw keys that typed.dict lacks survive in the merged map passed to
                // PaywallConfiguration.
                putAll(typed.dict) // typed wins for keys it parses
            }
            PaywallConfiguration(merged)
        }
    }

    /**
     * Parse localizations JSON in multi-locale format.
     * Format: { "de": { "key": "value" }, "fr": { "key": "value" } }
     */
    private fun parseLocalizations(json: JSONObject): Map<String, Map<String, String>> {
        val result = mutableMapOf<String, Map<String, String>>()
        // Top-level values that are not objects are skipped. Inner values are read with optString,
        // so non-string values become text. Example: {"de":{"title":"Hallo"},"x":5} gives
        // {"de":{"title":"Hallo"}}.
        json.keys().forEach { locale ->
            val localeObj = json.optJSONObject(locale)
            if (localeObj != null) {
                result[locale] = localeObj.keys().asSequence().associateWith { key ->
                    localeObj.optString(key, "")
                }
            }
        }
        return result
    }

    private fun log(message: String) {
        // Only debug messages are gated by enableLogging. Direct Log.w and Log.e calls elsewhere
        // are always written.
        if (config.enableLogging) {
            Log.d(TAG, message)
        }
    }

    /**
     * Clear all paywall caches (memory + disk).
     */
    fun clearCache() {
        // Clears entries for every user, not just the current one, because both caches are emptied
        // wholesale.
        memoryCache.clear()
        cacheManager?.clearPaywallCaches()
        log("Paywall cache cleared (memory + disk)")
    }

    /**
     * Parse optional cacheConfig from API response data and apply it to the CacheManager.
     * The API can override cache TTL and settings at runtime via CacheConfig.fromServerJson().
     */
    private fun applyServerCacheConfig(responseBody: String) {
        try {
            val json = JSONObject(responseBody)
            val dataObj = json.optJSONObject("data") ?: return
            val serverConfigJson = dataObj.optJSONObject("cacheConfig") ?: return
            // Server values are combined with the locally configured cacheConfig, which may be
            // null.
            val merged = CacheConfig.fromServerJson(serverConfigJson, config.cacheConfig)
            cacheManager?.updateCacheConfig(merged)
            log("Applied server cacheConfig override: maxAge=${merged.maxCacheAge}ms, diskEnabled=${merged.enableDiskCache}")
        } catch (e: Exception) {
            // Failures go through log, so they are silent when logging is disabled, and the
            // existing cache settings stay in effect.
            log("Failed to parse server cacheConfig (using local defaults): ${e.message}")
        }
    }

    /**
     * List paywalls
     */
    suspend fun listPaywalls(): Result<List<PaywallListItem>> {
        return try {
            log("Listing paywalls...")

            // The request body is empty, and no user ID is sent.
            val jsonBody = JSONObject()

            val responseBody = apiClient.edgeFunctionPost("list-paywalls", jsonBody)

            val jsonResponse = JSONObject(responseBody)
            // A missing data object throws and becomes a failure, whereas a missing walls array
            // yields an empty success.
            val dataObject = jsonResponse.getJSONObject("data")
            val wallsArray = dataObject.optJSONArray("walls") ?: return Result.success(emptyList())

            val paywalls = mutableListOf<PaywallListItem>()
            for (i in 0 until wallsArray.length()) {
                val wallJson = wallsArray.getJSONObject(i)

                val id = wallJson.getString("id")
                // The identifier defaults to the id when absent.
                val identifier = wallJson.optString("identifier", wallJson.getString("id"))
                val name = wallJson.optString("name", "Paywall")
                val version = wallJson.optInt("version", 1)
                val hasUnpublishedChanges = wallJson.optBoolean("has_unpublished_changes", false)
                val publishedAtRaw = wallJson.optString("published_at", null)
                // Android's org.json optString renders a JSON null as the string "null", so
                // explicit null, a missing key and an empty string all map to null.
                val publishedAt = if (publishedAtRaw == "null" || publishedAtRaw.isNullOrEmpty()) {
                    null
                } else {
                    publishedAtRaw
                }

                paywalls.add(
                    PaywallListItem(
                        id = id,
                        identifier = identifier,
                        name = name,
                        version = version,
                        hasUnpublishedChanges = hasUnpublishedChanges,
                        publishedAt = publishedAt
                    )
                )
            }

            log("Listed ${paywalls.size} paywalls")
            Result.success(paywalls)
        } catch (e: Exception) {
            Log.e(TAG, "Error listing paywalls", e)
            Result.failure(e)
        }
    }

    /**
     * Fetch a draft (unpublished) paywall
     */
    suspend fun fetchPaywallDraft(identifier: String): Result<PaywallConfiguration> {
        return try {
            log("Fetching DRAFT paywall: $identifier")

            // Unlike the published fetch, no app_user_id is sent, and the result is neither cached
            // nor announced with events.
            val jsonBody = JSONObject().apply {
                put("paywall_identifier", identifier)
            }

            val responseBody = apiClient.edgeFunctionPost("fetch-paywall-draft", jsonBody)

            log("Draft response body length: ${responseBody.length}")

            // Parsing with isDraft = true affects only the log label inside
            // parseFetchPaywallResponse.
            parseFetchPaywallResponse(responseBody, isDraft = true)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching draft paywall", e)
            Result.failure(e)
        }
    }

    /**
     * Shared parsing for fetch-paywall and fetch-paywall-draft responses
     * Response structure: data.paywall.configurations["phone_portrait"]
     */
    private fun parseFetchPaywallResponse(responseBody: String, isDraft: Boolean = false): Result<PaywallConfiguration> {
        return try {
            val jsonResponse = JSONObject(responseBody)
            // A missing data object throws and is caught below, whereas a missing paywall returns
            // an explicit failure.
            val dataObject = jsonResponse.getJSONObject("data")
            val paywallJson = dataObject.optJSONObject("paywall") ?: return Result.failure(Exception("No paywall data in response"))

            // Parse paywall data
            val wallId = paywallJson.getString("id")
            val identifier = paywallJson.optString("identifier", wallId)
            val name = paywallJson.optString("name", "Paywall")
            val version = paywallJson.optInt("version", 1)

            // Get configuration from configurations.phone_portrait
            val configurationsJson = paywallJson.optJSONObject("configurations") ?: return Result.failure(
                Exception("No configurations found")
            )

            // phone_portrait is REQUIRED
            if (!configurationsJson.has("phone_portrait")) {
                return Result.failure(Exception("phone_portrait configuration is required"))
            }

            val phonePortraitJson = configurationsJson.getJSONObject("phone_portrait")

            // Parse the configuration
            val config = parseConfiguration(wallId, identifier, name, version, phonePortraitJson.toString())

            // Build the FULL rendererJson including all top-level config fields from paywallJson.
            val fullJsonObj = JSONObject().apply {
                put("id", wallId)
                put("identifier", identifier)
                put("name", name)
                put("version", version)
                put("configurations", configurationsJson)
            }
            // Copy all relevant top-level fields from paywallJson into fullRendererJson
            val topLevelKeys = listOf(
                "wallNatWebConfig", "mobileDisplay", "legalUrls", "platformRenderConfig",
                "oauth_providers", "packages", "offeringId", "variables", "localizations",
                "appStoreIntegration"
            )
            for (key in topLevelKeys) {
                if (paywallJson.has(key)) {
                    fullJsonObj.put(key, paywallJson.get(key))
                }
            }
            // Also copy fields from the phone_portrait config that are not already set
            val ppKeys = phonePortraitJson.keys()
            while (ppKeys.hasNext()) {
                val key = ppKeys.next()
                if (!fullJsonObj.has(key)) {
                    fullJsonObj.put(key, phonePortraitJson.get(key))
                }
            }
            val fullRendererJson = fullJsonObj.toString()

            log("[BD-ZERO] Parsed ${if (isDraft) "DRAFT" else "PUBLISHED"} config: $identifier (v$version, fullRendererJson=${fullRendererJson.length} chars, hasConfigurations=true)")

            // A paywall-level integration overrides the one decoded from phone_portrait. If it is
            // absent or fails to decode, the config's own value is kept.
            val parsedAppStore = (paywallJson.optJSONObject("appStoreIntegration")
                ?: paywallJson.optJSONObject("app_store_integration"))?.let { asObj ->
                    try {
                        gson.fromJson(asObj.toString(), AppStoreIntegration::class.java)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to parse appStoreIntegration: ${e.message}")
                        null
                    }
                }
            val appStoreIntegration = parsedAppStore ?: config.appStoreIntegration

            // The rendererJson built in parseConfiguration is replaced with the fuller one
            // assembled above.
            return Result.success(config.copy(
                rendererJson = fullRendererJson, // FULL config including wallNatWebConfig
                appStoreIntegration = appStoreIntegration
            ))

        } catch (e: Exception) {
            // Every exception, including those from parseConfiguration, becomes a failed Result,
            // so callers never see a parse error thrown.
            Log.e(TAG, "Error parsing fetch-paywall response", e)
            Result.failure(e)
        }
    }
}
