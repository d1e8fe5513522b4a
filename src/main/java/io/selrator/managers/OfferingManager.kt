/*
 * Loads offerings from the backend's fetch-offering endpoint, turns the raw maps into Offering and
 * Package models, and answers lookups by identifier, paywall or placement. fetchOfferings is the
 * entry point for most reads. It returns cachedOfferings while they are younger than the validity
 * window; otherwise it shares one in-flight Deferred, so concurrent callers await a single
 * request. While parsing, a paywall carried in the response is normalized into a
 * PaywallConfiguration that is attached to every offering, and paywall_fetched and
 * paywall_resources events are emitted on SelraTorEventBus. enrichOffering later joins packages
 * with Play Store products obtained through fetchStoreProducts.
 */
package io.selrator.managers

import android.util.Log
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.core.models.BackendProduct
import io.selrator.core.models.CustomProduct
import io.selrator.core.models.Offering
import io.selrator.core.models.Package
import io.selrator.core.models.PackageType
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OfferingManager(
    private val apiClient: ApiClient,
    private val purchaseManager: PurchaseManager
) {
    companion object {
        private const val TAG = "SelraTor.OfferingManager"
    }

    /**
     * Last parsed offerings, read by the snapshot and lookup methods. Null means nothing is
     * cached, and invalidateCache resets it together with lastFetchTime.
     */
    internal var cachedOfferings: List<Offering>? = null
    /**
     * Epoch millis in the System.currentTimeMillis clock. Zero makes the age comparison in
     * isCacheValid exceed the window for any realistic clock value.
     */
    internal var lastFetchTime: Long = 0
    /**
     * A cache entry counts as fresh while its age is strictly below 300,000 ms.
     */
    private val cacheValidityMs = 5 * 60 * 1000L // 5 minutes
    internal val maxStaleAgeMs = 24 * 60 * 60 * 1000L // 24 hours

    /**
     * Guards every read and write of inflight, so two callers cannot each start their own request.
     */
    private val inflightLock = Any()
    /**
     * The request currently running, shared by all concurrent fetchOfferings callers. It is
     * cleared by the first caller whose await finishes.
     */
    private var inflight: kotlinx.coroutines.Deferred<Result<List<Offering>>>? = null

    internal var currentOfferingIdentifier: String? = null

    /**
     * Returns the cached list without triggering a fetch, so the result may be null or older than
     * the validity window.
     */
    open fun cachedOfferingsSnapshot(): List<Offering>? = cachedOfferings

    /**
     * Picks the current offering from the cache alone. It returns null when nothing has been
     * cached.
     */
    open fun currentOfferingSnapshot(): Offering? = resolveCurrent(cachedOfferings)

    /**
     * Searches only the cached offerings, in list order. It returns the first custom backend
     * product whose productIdentifier, providerProductId or owning package identifier equals the
     * argument. Packages with no backend product or a non-custom one are skipped. The result is
     * null if the cache is empty or nothing matches.
     */
    open fun customProduct(forProductId: String): CustomProduct? {
        val snapshot = cachedOfferings ?: return null
        for (offering in snapshot) {
            for (pkg in offering.packages) {
                val backend = pkg.backendProduct ?: continue
                if (!backend.isCustom) continue
                if (backend.productIdentifier == forProductId ||
                    backend.providerProductId == forProductId ||
                    pkg.identifier == forProductId) {
                    return backend.asCustomProduct()
                }
            }
        }
        return null
    }

    /**
     * An offering flagged isCurrent wins over one flagged isDefault. Among several with the same
     * flag, the first in list order is chosen. Example: [A(default), B(current)] yields B, and
     * [A(default), C(default)] yields A.
     */
    internal fun resolveCurrent(list: List<Offering>?): Offering? {
        if (list == null) return null
        list.firstOrNull { it.isCurrent }?.let { return it }
        return list.firstOrNull { it.isDefault }
    }

    /**
     * With forceRefresh false and a fresh non-null cache, this returns at once without touching
     * the network; otherwise it joins or starts the shared request. The Deferred runs in its own
     * IO scope, so cancelling one awaiting caller does not cancel the request for the others.
     */
    open suspend fun fetchOfferings(forceRefresh: Boolean = false): Result<List<Offering>> {
        if (!forceRefresh && isCacheValid()) {
            cachedOfferings?.let { return Result.success(it) }
        }

        // Inside the lock, an existing request is reused, or a new one is created and published
        // before the lock is released. A caller arriving meanwhile therefore awaits the same job.
        // A joining caller gets the shared result even if it asked for forceRefresh.
        val job = synchronized(inflightLock) {
            inflight ?: CoroutineScope(Dispatchers.IO).async<Result<List<Offering>>> {
                doFetch(forceRefresh)
            }.also { inflight = it }
        }
        return try {
            job.await()
        } finally {
            // Clears the slot only if it still holds this job, so a newer request started after
            // this one is not discarded. The next call after clearing starts a fresh request.
            synchronized(inflightLock) {
                if (inflight === job) inflight = null
            }
        }
    }

    /**
     * Fetches offerings from the backend, drops offerings with a blank identifier, enriches the rest
     * with store products and caches them. On failure a cached list no older than `maxStaleAgeMs`
     * is served instead.
     */
    private suspend fun doFetch(forceRefresh: Boolean): Result<List<Offering>> {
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
                val enrichedOfferings = sanitized.map { offering -> enrichOffering(offering, storeProducts) }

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

    /**
     * A fetch failure is passed on unchanged. A successful fetch with neither a current nor a
     * default offering yields success(null).
     */
    open suspend fun getCurrentOffering(): Result<Offering?> {
        return fetchOfferings().map { offerings ->
            resolveCurrent(offerings)
        }
    }

    /**
     * mapCatching turns a missing identifier into a failed Result instead of a thrown exception.
     * The identifier must match exactly, including case.
     */
    open suspend fun fetchOffering(identifier: String): Result<Offering> {
        return fetchOfferings().mapCatching { offerings ->
            offerings.find { it.identifier == identifier }
                ?: throw Exception("Offering not found: $identifier")
        }
    }

    /**
     * Resolve the offering tied to a paywall. An offering whose paywall
     * identifier or id matches is preferred, then an offering whose own
     * identifier matches; otherwise falls back to the current offering.
     * Returns null when the offerings cannot be fetched.
     */
    open suspend fun findOfferingForPaywall(paywallIdentifier: String): Offering? {
        Log.d(TAG, "[BD-RESOLVE] findOfferingForPaywall('$paywallIdentifier') starting")
        // On a fetch failure, the non-local return inside getOrElse makes the whole function
        // return null.
        val offerings = fetchOfferings().getOrElse { e ->
            Log.e(TAG, "[BD-RESOLVE] fetchOfferings FAILED: ${e.message}")
            return null
        }
        Log.d(TAG, "[BD-RESOLVE] Have ${offerings.size} offerings to search")
        // The first pass matches the paywall's identifier or id. Parsing attaches the same paywall
        // to every offering, so a match here returns the first offering in list order.
        offerings.firstOrNull {
            it.paywall?.identifier == paywallIdentifier ||
                it.paywall?.id == paywallIdentifier
        }?.let {
            Log.d(TAG, "[BD-RESOLVE] Found offering '${it.identifier}' for paywall '$paywallIdentifier' (via paywall match, packages=${it.packages.size})")
            return it
        }
        offerings.firstOrNull { it.identifier == paywallIdentifier }?.let {
            Log.d(TAG, "[BD-RESOLVE] Found offering '${it.identifier}' for paywall '$paywallIdentifier' (via direct identifier match, packages=${it.packages.size})")
            return it
        }
        // When neither pass matches, the current-or-default offering is returned, and it may
        // itself be null.
        val fallback = resolveCurrent(offerings)
        val fbId = fallback?.identifier ?: "null"
        val fbPkgs = fallback?.packages?.size ?: 0
        Log.w(TAG, "[BD-RESOLVE] No offering matched paywall '$paywallIdentifier', falling back to '$fbId' (packages=$fbPkgs)")
        return fallback
    }

    /**
     * Asks the backend which offering a placement maps to, then resolves that id through the
     * cached or freshly fetched list. If the reply has no offering_id, or the post throws, the
     * current offering is used instead.
     */
    open suspend fun getOfferingForPlacement(placementId: String): Result<Offering?> {
        return withContext(Dispatchers.IO) {
            try {
                val response = apiClient.post("get-placement-offering", mapOf("placement_id" to placementId))
                // Accepts both a reply wrapped in a data map and a bare map.
                val data = response["data"] as? Map<String, Any?> ?: response
                val offeringId = data["offering_id"] as? String

                // A non-null id that matches no offering yields a failed Result; it does not fall
                // back to the current offering.
                if (offeringId != null) {
                    fetchOffering(offeringId)
                } else {
                    getCurrentOffering()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Placement lookup failed, using current offering: ${e.message}")
                getCurrentOffering()
            }
        }
    }

    /**
     * After this, the next fetchOfferings call goes to the network. The snapshot methods return
     * null until cachedOfferings is set again.
     */
    open fun invalidateCache() {
        cachedOfferings = null
        lastFetchTime = 0
    }

    /**
     * Needs both a cached list and an age under cacheValidityMs. Example: fetched at 1,000,000 and
     * checked at 1,250,000 gives 250,000 < 300,000, so the cache is valid.
     */
    private fun isCacheValid(): Boolean {
        return cachedOfferings != null &&
                System.currentTimeMillis() - lastFetchTime < cacheValidityMs
    }

    /**
     * Network errors from the post become a failed Result before any parsing, and exceptions in
     * the second try also become failures. Errors while parsing the paywall or its resources are
     * logged and do not fail the fetch.
     */
    private suspend fun fetchOfferingsFromBackend(): Result<List<Offering>> {
        // Request the offerings (and the linked paywall) from the backend
        val response: Map<String, Any?>
        try {
            response = apiClient.post("fetch-offering", emptyMap())
        } catch (e: Exception) {
            return Result.failure(e)
        }

        return try {
            // Unwrap the optional "data" envelope
            val data = response["data"] as? Map<String, Any?> ?: response

            // Extract paywall from the offerings response
            val paywallConfig = parsePaywallFromOfferingsResponse(data)

            // Emit paywall_fetched on the event bus with the paywall's WebView preload settings.
            if (paywallConfig != null) {
                // Both paywall_fetched and paywall_resources are skipped when the normalized
                // paywall has no identifier.
                paywallConfig.identifier?.let { identifier ->
                    val webviewConfig = paywallConfig.wallNatWebConfig?.webviewConfig
                    // strategy and delayMs are added only when the WebView config supplies them,
                    // so subscribers must treat both keys as optional.
                    val props = mutableMapOf<String, Any>("identifier" to identifier)
                    webviewConfig?.preloadStrategy?.let { props["strategy"] = it }
                    webviewConfig?.preloadDelayMs?.let { props["delayMs"] = it }
                    // Warns if the WebView module is present but nothing listens for
                    // paywall_fetched, before the event is sent.
                    SelraTorEventBus.warnIfModuleLinkedButNoSubscriber(
                        "paywall_fetched",
                        "io.selrator.webview.WebViewPoolManager",
                        "selrator-webview",
                        "Ensure DependencyContainer initialises the WebView pool manager (touched at SDK configure time) so its subscription wires."
                    )
                    SelraTorEventBus.emit("paywall_fetched", props)

                    // Announce the paywall's preloadable resources. Skipped for
                    // WebView-rendered paywalls and when the response carries
                    // no resources.
                    val renderStrategy = paywallConfig.wallNatWebConfig?.renderStrategy?.lowercase()
                    // The strategy is compared in lowercase, so WEBVIEW or WebView also skip the
                    // resource announcement. A null strategy does not skip it.
                    if (renderStrategy != "webview") {
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val resources = data["resources"] as? Map<String, Any?>
                            if (resources != null) {
                                val images = resourceUrls(resources, "images")
                                val videos = resourceUrls(resources, "videos")
                                val lottie = resourceUrls(resources, "lottie")
                                // Each font entry needs a non-empty family and at least one of url
                                // or googleFontUrl. Weight defaults to 400 and style to normal.
                                // Example: {family: Inter, googleFontUrl: x} becomes a map with
                                // url null, weight 400 and style normal.
                                val fonts = (resources["fonts"] as? List<*>)
                                    ?.mapNotNull { raw ->
                                        val face = raw as? Map<String, Any?> ?: return@mapNotNull null
                                        val family = (face["family"] as? String)?.takeIf { it.isNotEmpty() }
                                            ?: return@mapNotNull null
                                        val url = (face["url"] as? String)?.takeIf { it.isNotEmpty() }
                                        val googleFontUrl = (face["googleFontUrl"] as? String)?.takeIf { it.isNotEmpty() }
                                        if (url == null && googleFontUrl == null) return@mapNotNull null
                                        mapOf(
                                            "family" to family,
                                            "url" to url,
                                            "googleFontUrl" to googleFontUrl,
                                            "weight" to ((face["weight"] as? Number)?.toInt() ?: 400),
                                            "style" to ((face["style"] as? String) ?: "normal"),
                                        )
                                    }
                                    ?: emptyList()
                                // The event is emitted only if at least one list is non-empty.
                                // When it is emitted, all four lists are sent, even the empty
                                // ones.
                                if (images.isNotEmpty() || videos.isNotEmpty() || lottie.isNotEmpty() || fonts.isNotEmpty()) {
                                    Log.d(TAG, "Paywall resources for $identifier: ${images.size} image(s), ${fonts.size} font(s) from offerings")
                                    SelraTorEventBus.emit(
                                        "paywall_resources",
                                        mapOf(
                                            "identifier" to identifier,
                                            "images" to images,
                                            "videos" to videos,
                                            "lottie" to lottie,
                                            "fonts" to fonts,
                                        ),
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed to parse paywall resources from offerings for $identifier", e)
                        }
                    }
                }
            }

            // A list under offerings takes precedence, and entries that fail parsing are dropped
            // silently. Otherwise a single offering object is read; if it cannot be parsed, the
            // result is success with an empty list.
            val offeringsData = data["offerings"] as? List<*>
            if (offeringsData != null) {
                val offerings = offeringsData.mapNotNull { parseOffering(it, paywallConfig) }
                Result.success(offerings)
            } else {
                // Single offering response
                val offeringData = data["offering"]
                val offering = parseOffering(offeringData, paywallConfig)
                Result.success(listOfNotNull(offering))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Extracts and parses paywall configuration from the offerings response.
     * Returns null if the paywall is missing, has no id or configurations,
     * or fails to parse (non-fatal).
     */
    private fun parsePaywallFromOfferingsResponse(data: Map<String, Any?>): PaywallConfiguration? {
        // A paywall map without a non-empty id, or without a configurations object, yields null.
        // In that case no paywall is attached and no events fire.
        val paywallMap = data["paywall"] as? Map<String, Any?> ?: return null
        return try {
            val json = JSONObject(paywallMap)
            val id = json.optString("id", "")
            if (id.isEmpty()) return null

            // identifier falls back to id, name to Paywall, and version to 1.
            val identifier = json.optString("identifier", id)
            val name = json.optString("name", "Paywall")
            val version = json.optInt("version", 1)

            val configurationsJson = json.optJSONObject("configurations") ?: return null
            val rendered = JSONObject().apply {
                put("id", id)
                put("identifier", identifier)
                put("name", name)
                put("version", version)
                put("configurations", configurationsJson)
            }

            // Carry over wrapper-level fields to the top level of the normalized payload.
            val passthrough = listOf(
                "wallNatWebConfig", "mobileDisplay", "legalUrls",
                "platformRenderConfig", "oauth_providers", "theme",
                "packages", "offeringId", "variables", "localizations",
                "appStoreIntegration"
            )
            // The wrapper fields copied here are set before phone_portrait is lifted, so they win
            // over keys of the same name inside phone_portrait.
            passthrough.forEach { key ->
                if (json.has(key)) rendered.put(key, json.get(key))
            }

            // Lift phone_portrait fields onto the top level without
            // overwriting keys that are already present.
            configurationsJson.optJSONObject("phone_portrait")?.let { pp ->
                for (key in pp.keys()) {
                    // Example: if phone_portrait has name and layout, layout is added, but name
                    // keeps the wrapper's value.
                    if (!rendered.has(key)) rendered.put(key, pp.get(key))
                }
            }

            // The whole normalized object is serialized into rendererJson, and the constructor's
            // list argument is passed empty.
            val rendererJson = rendered.toString()
            // [BD-ZERO] Breadcrumb: confirm the paywall was extracted from the
            // offerings response.
            Log.d(TAG, "[BD-ZERO] Parsed paywall from fetch-offering: $identifier (rendererJson=${rendererJson.length} chars, hasConfigurations=true)")
            PaywallConfiguration(
                id,
                identifier,
                name,
                emptyList(),
                version,
                rendererJson = rendererJson,
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse paywall from offerings response: ${e.message}")
            null
        }
    }

    /**
     * Returns null when the input is not a map or lacks a string id or identifier. These early
     * returns happen inside the argument list, after the packages have already been parsed.
     * displayName falls back to identifier, and missing flags default to false.
     */
    private fun parseOffering(data: Any?, paywallConfig: PaywallConfiguration? = null): Offering? {
        @Suppress("UNCHECKED_CAST")
        val map = data as? Map<String, Any?> ?: return null

        // Packages that parsePackage rejects are dropped. A missing packages list gives an
        // offering with no packages rather than a null offering.
        val packages = (map["packages"] as? List<*>)?.mapNotNull { parsePackage(it) } ?: emptyList()

        return Offering(
            id = map["id"] as? String ?: return null,
            identifier = map["identifier"] as? String ?: return null,
            displayName = map["display_name"] as? String
                ?: map["identifier"] as? String
                ?: "",
            description = map["description"] as? String,
            isCurrent = map["is_current"] as? Boolean ?: false,
            isDefault = map["is_default"] as? Boolean ?: false,
            packages = packages,
            metadata = (map["metadata"] as? Map<*, *>)?.filterValues { it != null }?.mapKeys { it.key.toString() }?.mapValues { it.value!! },
            paywall = paywallConfig
        )
    }

    /**
     * Normalizes a package map that may use several key spellings. The store product id it finds
     * is written into metadata as product_identifier, overwriting any metadata value of that name,
     * so enrichOffering can look it up.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parsePackage(data: Any?): Package? {
        val map = data as? Map<String, Any?> ?: return null
        val productMap = map["product"] as? Map<String, Any?>
        // package_type is preferred over type, and a null result is passed on to
        // PackageType.fromString.
        val packageType = (map["package_type"] as? String) ?: (map["type"] as? String)

        // Build metadata with product_identifier for enrichOffering mapping
        val metadata = mutableMapOf<String, Any>()
        (map["metadata"] as? Map<*, *>)?.forEach { (k, v) -> if (k != null && v != null) metadata[k.toString()] = v }
        // Lookup order is product.play_store_product_id, product.product_identifier, then the
        // top-level play_store_product_id, product_identifier, store_product_id and product_id.
        // The first string found wins.
        val productId = productMap?.get("play_store_product_id") as? String
            ?: productMap?.get("product_identifier") as? String
            ?: map["play_store_product_id"] as? String
            ?: map["product_identifier"] as? String
            ?: map["store_product_id"] as? String
            ?: map["product_id"] as? String
        if (productId != null) metadata["product_identifier"] = productId

        // Prefer "position", fall back to "display_order"
        val displayOrder = (map["position"] as? Number)?.toInt()
            ?: (map["display_order"] as? Number)?.toInt()
            ?: 0

        // A BackendProduct exists only when a nested product map is present. Its price prefers
        // price_usd, then price, both converted to Double.
        val backendProduct = productMap?.let {
            BackendProduct(
                productIdentifier = it["play_store_product_id"] as? String
                    ?: it["product_identifier"] as? String,
                displayName = it["display_name"] as? String ?: it["name"] as? String,
                priceUsd = (it["price_usd"] as? Number)?.toDouble() ?: (it["price"] as? Number)?.toDouble(),
                subscriptionPeriod = it["subscription_period"] as? String,
                description = it["description"] as? String,
                productType = it["product_type"] as? String,
                productKind = it["product_kind"] as? String,
                provider = it["provider"] as? String,
                providerProductId = it["provider_product_id"] as? String,
                displayPriceString = it["display_price_string"] as? String,
                displayCurrency = it["display_currency"] as? String,
                displayPeriod = it["display_period"] as? String
            )
        }

        Log.d(TAG, "[BD-PKG] Package ${map["identifier"]}: backendProduct=${backendProduct?.displayName}, price=${backendProduct?.priceUsd}, period=${backendProduct?.subscriptionPeriod}")

        // storeProduct starts null and is filled in only by enrichOffering. A package missing id,
        // or missing both identifier and package_identifier, is dropped.
        return Package(
            id = map["id"] as? String ?: return null,
            identifier = map["identifier"] as? String
                ?: map["package_identifier"] as? String
                ?: return null,
            packageType = PackageType.fromString(packageType),
            displayOrder = displayOrder,
            storeProduct = null,
            metadata = metadata,
            backendProduct = backendProduct
        )
    }

    /**
     * Fetch Play Store products for a set of product IDs.
     * Returns a map keyed by product ID. Empty map on failure.
     */
    internal suspend fun fetchStoreProducts(productIds: List<String>): Map<String, StoreProduct> {
        // Products are keyed by productId, so when two share an id the later one wins. Any
        // Throwable is caught and gives an empty map, which enrichOffering then treats as the
        // store returning nothing.
        return try {
            purchaseManager.fetchStoreProducts(productIds).associateBy { it.productId }
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to fetch Store products: ${t.message}")
            emptyMap()
        }
    }

    /**
     * Enrich an offering with Play Store product data where available.
     * Packages without a product id are kept as they are. Packages whose
     * product id is absent from the store's response are dropped.
     *
     * Fallback: if the billing client returned no products at all, packages
     * whose backend product has a display name or a positive price are kept
     * so the paywall can still render; purchases will fail until billing is
     * configured, and a warning is logged.
     */
    internal fun enrichOffering(offering: Offering, storeProducts: Map<String, StoreProduct>): Offering {
        // An empty map is the only trigger for the fallback path, so a failed store fetch and a
        // store with no products are handled alike.
        val storeReturnedNoProducts = storeProducts.isEmpty()
        var keptViaBackendFallback = 0
        val packagesWithProducts = offering.packages.mapNotNull { pkg ->
            // Resolve the store product id from metadata, then the backend product
            val productId: String? =
                pkg.metadata?.get("product_identifier") as? String
                    ?: pkg.metadata?.get("productId") as? String
                    ?: pkg.backendProduct?.productIdentifier
            // Packages with a null or empty product id pass through without a store product.
            if (productId.isNullOrEmpty()) return@mapNotNull pkg
            val storeProduct = storeProducts[productId]
            if (storeProduct == null) {
                // Telemetry fires for every missing product, including those that are then kept
                // through the fallback.
                emitProductUnavailable(offering, pkg, productId)
                // If the store returned nothing, keep the package when the
                // backend product has renderable data.
                if (storeReturnedNoProducts && hasUsableBackendData(pkg)) {
                    keptViaBackendFallback++
                    return@mapNotNull pkg
                }
                return@mapNotNull null
            }
            pkg.copy(storeProduct = storeProduct)
        }
        // Example: with 5 packages, 2 of them lacking store products and the store map non-empty,
        // dropped is 2.
        val dropped = offering.packages.size - packagesWithProducts.size
        if (dropped > 0) {
            Log.w(TAG, "[BD-PKG] enrich dropped $dropped/${offering.packages.size} package(s) in offering '${offering.identifier}' (no store product)")
        }
        if (storeReturnedNoProducts && keptViaBackendFallback > 0) {
            Log.w(TAG, "[BD-PKG] Billing client returned no products — kept $keptViaBackendFallback package(s) in offering '${offering.identifier}' via BackendProduct fallback for rendering. Purchase will fail until billing is configured (debug build / missing Play Console setup).")
        }
        return offering.copy(packages = packagesWithProducts)
    }

    /**
     * Usable means a non-empty displayName or a priceUsd above zero; a null price counts as zero.
     */
    private fun hasUsableBackendData(pkg: Package): Boolean {
        val bp = pkg.backendProduct ?: return false
        return !bp.displayName.isNullOrEmpty() || (bp.priceUsd ?: 0.0) > 0.0
    }

    /**
     * Any failure, including from getInstance, is swallowed, so enrichment never fails because of
     * telemetry.
     */
    private fun emitProductUnavailable(offering: Offering, pkg: Package, productId: String) {
        try {
            SelraTor.getInstance().let { bd ->
                bd.trackEventStringMap(
                    "product_unavailable",
                    mapOf(
                        "offering_id" to offering.id,
                        "package_id" to pkg.id,
                        "package_identifier" to pkg.identifier,
                        "product_identifier" to productId,
                        "reason" to "not_returned_by_store"
                    )
                )
            }
        } catch (_: Throwable) {
            // Telemetry is best-effort.
        }
    }

    /**
     * Non-string and empty entries are dropped, and a missing or non-list value gives an empty
     * list.
     */
    private fun resourceUrls(resources: Map<String, Any?>, key: String): List<String> {
        val list = resources[key] as? List<*> ?: return emptyList()
        return list.mapNotNull { (it as? String)?.takeIf { s -> s.isNotEmpty() } }
    }
}
