/*
 * Resolves placement identifiers to paywalls through a server call and presents those paywalls,
 * either through a pluggable presenter callback or a paywall activity launched by reflection. The
 * evaluate, register and registerFeature methods all go through resolveWall. That method posts to
 * a backend function and reduces the response's data map to a paywall id, a gated flag and a
 * holdout flag. The evaluate method keeps a one-minute cache of results made without params. The
 * registerWithConfig method skips the server and records its config in registeredPlacements, which
 * entitlementSatisfied and hasAccess later read locally against customerManager's entitlements.
 */
package io.selrator.managers

import android.app.Activity
import android.content.Intent
import io.selrator.core.SelraTorLogger
import io.selrator.core.utils.GsonFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Register a paywall placement identifier and present its paywall.
 *
 * A placement resolves server-side to a paywall (+ gate / holdout policy), so
 * paywall-presentation call sites don't have to know paywall IDs.
 */
class PlacementManager(
    private val apiClient: ApiClient,
    private val customerManager: CustomerManager
) {
    // ========================================================================
    // PLACEMENT REGISTRY
    // ========================================================================

    // Registered placements
    private val registeredPlacements = mutableMapOf<String, PlacementConfig>()

    // Paywall presentation delegate — set by selrator-compose or selrator-webview
    var paywallPresenter: ((
        activity: Activity,
        paywallId: String,
        context: Map<String, Any?>,
        handler: (PlacementResult) -> Unit
    ) -> Unit)? = null

    // ========================================================================
    // SERVER-AUTHORITATIVE GATING
    // ========================================================================

    /**
     * What the server says to do for a placement.
     */
    data class PlacementEvaluation(
        val paywallId: String?,   // resolved paywall to show, if any
        val gated: Boolean,       // gating-style placement
        val holdout: Boolean      // customer is in a holdout
    )

    // Short (1 min) cache of wall resolutions made without params, keyed by placement id.
    private val evaluationCache = mutableMapOf<String, Pair<Long, PlacementEvaluation>>() // ms

    /**
     * Resolves [placementId] to its wall on the server. Returns null when the
     * placement can't be resolved.
     */
    suspend fun evaluate(placementId: String, params: Map<String, Any?>? = null): PlacementEvaluation? {
        /**
         * The same timestamp serves both to test the cached entry's age and to stamp a newly
         * stored one.
         */
        val now = System.currentTimeMillis()
        // The cache only holds the no-params wall resolution; a params-bearing
        // resolution is per-call and must hit the network (the wall result depends on params).
        if (params == null) {
            // An entry is reused only while strictly younger than the TTL. For example, an entry
            // stored at t=1000 is served through t=60999, and at t=61000 the difference equals
            // 60000, so the call goes to the network.
            evaluationCache[placementId]?.let { (at, cached) ->
                if (now - at < EVALUATION_TTL_MS) return cached
            }
        }
        /**
         * A null from resolveWall, meaning any failure, is returned without caching, so the next
         * call retries the server.
         */
        val wall = resolveWall(placementId, params) ?: return null
        val evaluation = PlacementEvaluation(wall.paywallId, wall.gated, wall.holdout)
        /**
         * Only no-params results are stored, so a call with params never overwrites the cached
         * no-params evaluation.
         */
        if (params == null) evaluationCache[placementId] = now to evaluation
        return evaluation
    }

    /**
     * Synchronous and local-only: consults [registeredPlacements] and the local
     * customer's entitlements. No network.
     *
     * Returns:
     * - `null`  — placement is not registered or has no configured
     *   `requiredEntitlement`.
     * - `true`  — the placement is configured locally AND the entitlement is
     *   satisfied.
     * - `false` — the placement is configured locally BUT the entitlement is
     *   not satisfied.
     */
    fun entitlementSatisfied(placementId: String): Boolean? {
        // Both an unregistered placement and a config without requiredEntitlement short-circuit to
        // null through the elvis.
        val requiredId = registeredPlacements[placementId]?.requiredEntitlement
            ?: return null
        return customerManager.hasEntitlement(requiredId)
    }

    /**
     * Drops cached evaluations for every placement, so the next no-params evaluate call goes to
     * the network. registeredPlacements is left untouched.
     */
    fun invalidateEvaluationCache() { evaluationCache.clear() }

    /**
     * Resolve [placementId] to its paywall and present it. An unresolvable
     * placement, a missing paywall or any failure is reported to [handler] as
     * PlacementResult.Error; a holdout is reported as PlacementResult.Dismissed.
     */
    suspend fun register(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        handler: (PlacementResult) -> Unit
    ) = withContext(Dispatchers.Main) {
        // `wall` is null when the placement can't be resolved server-side.
        val wall = try {
            // resolveWall catches its own exceptions and returns null, so server or parse failures
            // usually reach the wall == null branch below rather than this catch.
            resolveWall(placementId, params)
        } catch (e: Exception) {
            handler(PlacementResult.Error(e)); return@withContext
        }
        try {
            if (wall == null) {
                handler(PlacementResult.Error(Exception("Placement could not be resolved: $placementId")))
                return@withContext
            }
            // Holdout is checked before the paywall id, so a held-out customer gets Dismissed even
            // when a paywall is configured. This method never reads gated.
            if (wall.holdout) { handler(PlacementResult.Dismissed); return@withContext }
            val paywallId = wall.paywallId
            if (paywallId == null) {
                handler(PlacementResult.Error(Exception("No paywall configured for placement: $placementId")))
                return@withContext
            }
            // A null params becomes an empty map, and the same attributes that were sent to the
            // server are forwarded to the presenter.
            presentPaywall(activity, paywallId, params ?: emptyMap(), handler)
        } catch (e: Exception) {
            // Failures while presenting are reported to the handler instead of thrown.
            handler(PlacementResult.Error(e))
        }
    }

    /**
     * Feature-flag style placement. If the resolved placement is not gated or
     * has no paywall, [onFeatureUnlocked] fires right away. Otherwise the paywall
     * is presented and [onFeatureUnlocked] fires on Purchased, Restored or
     * Entitled. An unresolvable placement or a failure is only logged and never
     * grants the feature.
     */
    suspend fun registerFeature(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        onFeatureUnlocked: () -> Unit
    ) = withContext(Dispatchers.Main) {
        // The coroutine finishes once presentPaywall returns. onFeatureUnlocked may run later,
        // whenever the presenter calls the handler. Unlike register, this path ignores the holdout
        // flag.
        try {
            val wall = resolveWall(placementId, params)
            if (wall == null) {
                SelraTorLogger.w("Placement", "registerFeature('$placementId') could not resolve the placement")
                return@withContext
            }
            // Copied into a local val so the null check below smart-casts it to String for
            // presentPaywall.
            val paywallId = wall.paywallId
            // Not a gated placement, or no paywall to present ⇒ nothing to gate. Unlock now.
            if (!wall.gated || paywallId == null) {
                // For example, gated=false with paywall "p1" unlocks without presenting anything,
                // and gated=true with no paywall id also unlocks.
                onFeatureUnlocked()
                return@withContext
            }
            // Gated with a resolved paywall: present it. A positive outcome unlocks the flag.
            presentPaywall(activity, paywallId, params ?: emptyMap()) { result ->
                when (result) {
                    is PlacementResult.Purchased, is PlacementResult.Restored, is PlacementResult.Entitled -> onFeatureUnlocked()
                    // Dismissed / Error ⇒ leave the flag off (fail-closed).
                    is PlacementResult.Dismissed, is PlacementResult.Error -> {}
                }
            }
        } catch (e: Exception) {
            // A flag never crashes the host.
            SelraTorLogger.w("Placement", "registerFeature('$placementId') failed: ${e.message}")
        }
    }

    /**
     * Register a placement with explicit configuration — no server resolution.
     * When the config requires an entitlement the customer already has, it
     * short-circuits to PlacementResult.Entitled. No holdout handling.
     */
    suspend fun registerWithConfig(
        config: PlacementConfig,
        activity: Activity,
        handler: (PlacementResult) -> Unit
    ) = withContext(Dispatchers.Main) {
        // The config is stored before the entitlement check, so an early Entitled return still
        // leaves it registered for hasAccess and entitlementSatisfied. Registering the same
        // placementId again replaces the earlier config.
        registeredPlacements[config.placementId] = config

        // Client-side entitled check (when the config itself requires one) — short-circuit.
        config.requiredEntitlement?.let { reqId ->
            if (customerManager.hasEntitlement(reqId)) { handler(PlacementResult.Entitled); return@withContext }
        }

        // Read into a local val for smart-casting. This path has no params, so the presenter
        // receives an empty context.
        val paywallId = config.paywallId
        if (paywallId == null) {
            handler(PlacementResult.Error(Exception("No paywall configured for placement")))
            return@withContext
        }
        presentPaywall(activity, paywallId, emptyMap(), handler)
    }

    /**
     * Check if a registered placement's entitlement is active locally. Returns
     * `true` when the placement was never registered or has no required
     * entitlement.
     */
    fun hasAccess(placementId: String): Boolean {
        // An unknown placement, or one with no requirement, yields true here, whereas
        // entitlementSatisfied returns null for the same cases.
        val config = registeredPlacements[placementId] ?: return true
        val required = config.requiredEntitlement ?: return true
        return customerManager.hasEntitlement(required)
    }

    /** The server-resolved wall for a placement. */
    private data class ResolvedWall(val paywallId: String?, val gated: Boolean, val holdout: Boolean)

    /**
     * Resolve a placement to its server-decided wall. Returns null on any
     * failure (network error, unparseable response).
     */
    private suspend fun resolveWall(placementId: String, params: Map<String, Any?>? = null): ResolvedWall? {
        /**
         * The request and parsing run on the IO dispatcher. The outer try turns any exception
         * outside the inner block, such as a failed cast, into null.
         */
        return withContext(Dispatchers.IO) {
            try {
                // placement_identifier is always sent. custom_attributes is added only when params
                // is non-null, so an empty map still sends an empty object while null omits the
                // key.
                val body = mutableMapOf<String, Any?>("placement_identifier" to placementId)
                if (params != null) body["custom_attributes"] = params
                val response: Result<Map<String, Any>> = withContext(Dispatchers.IO) {
                    try {
                        val responseStr = apiClient.edgeFunctionPost("get-wall-for-placement", JSONObject(body))
                        // The first non-blank character picks the parser. Any other start throws,
                        // and the inner catch turns that into a failed Result.
                        val trimmed = responseStr.trim()
                        @Suppress("UNCHECKED_CAST")
                        val parsed = when {
                            trimmed.startsWith("{") -> apiClient.jsonObjectToMap(JSONObject(trimmed)) as Map<String, Any>
                            trimmed.startsWith("[") -> apiClient.jsonArrayToList(JSONArray(trimmed)) as Map<String, Any>
                            else -> throw IllegalStateException("Unsupported JSON type for ${Map::class}. Raw: $responseStr")
                        }
                        Result.success(parsed)
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                }
                // A failed Result and a null success value both end resolution with null.
                if (response.isFailure) return@withContext null

                val responseMap = response.getOrNull() ?: return@withContext null
                // A missing or non-map data field is treated as empty rather than failing. For
                // example, a response of {} yields ResolvedWall(null, false, false): register then
                // reports "No paywall configured" and registerFeature unlocks.
                val data = responseMap["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
                @Suppress("UNCHECKED_CAST")
                val paywall = data["paywall"] as? Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val presentation = data["presentation"] as? Map<String, Any?> ?: emptyMap<String, Any?>()
                @Suppress("UNCHECKED_CAST")
                val placement = data["placement"] as? Map<String, Any?>
                // An unconfigured placement is auto-created server-side on first
                // sighting. Warn so the developer configures it in the SelraTor
                // dashboard (or fixes a typo). Warn-only.
                if (placement?.get("source") == "sdk_autocreated") {
                    SelraTorLogger.w("Placement",
                        "Placement '$placementId' is unconfigured (auto-created on first sighting). " +
                        "Configure it in the SelraTor dashboard — or fix the identifier if this is a typo.")
                }
                // The paywall id is taken only if data.paywall.id is a String. The gated and
                // holdout flags default to false when missing or not Boolean, so a string "true"
                // counts as false.
                ResolvedWall(
                    paywallId = paywall?.get("id") as? String,
                    gated = presentation["gated"] as? Boolean ?: false,
                    holdout = presentation["holdout"] as? Boolean ?: false
                )
            } catch (e: Exception) {
                // Any exception here collapses to null, the same result as a network failure.
                null
            }
        }
    }

    /**
     * Hands the paywall to the presenter delegate when one is set. Otherwise it launches a known
     * activity class by name, and every outcome is reported through the handler.
     */
    private fun presentPaywall(
        activity: Activity,
        paywallId: String,
        params: Map<String, Any?> = emptyMap(),
        handler: (PlacementResult) -> Unit
    ) {
        // Try the presenter delegate first (set by selrator-compose or selrator-webview)
        val presenter = paywallPresenter
        // After this call the presenter decides when and how to invoke the handler, and this
        // method returns at once.
        if (presenter != null) {
            presenter(activity, paywallId, params, handler)
            return
        }

        // Fallback: try to launch WebViewPaywallActivity via reflection (no compile dependency)
        try {
            // Class.forName throws when the class is absent. The catch below reports that to the
            // handler as an Error.
            val activityClass = Class.forName("io.selrator.webview.WebViewPaywallActivity")
            val intent = Intent(activity, activityClass)
            intent.putExtra("paywall_id", paywallId)
            // Pass paywall data as JSON to the Activity
            val gson = GsonFactory.create()
            val placementConfig = registeredPlacements[paywallId]
            // mobileDisplay is emitted as a structured map, not a pre-serialized JSON string.
            val mobileDisplay: Any? = if (placementConfig != null) {
                // mobileDisplay is null unless registeredPlacements holds an entry under this
                // paywall id, in which case it gets these two fixed values.
                mapOf(
                    "displayStyle" to "full_screen",
                    "accessControl" to "unrestricted"
                )
            } else null

            // The payload carries only the id, a name equal to that id and an empty component
            // list. The activity receives it under the paywall_config extra.
            val paywallJson = gson.toJson(mapOf(
                "id" to paywallId,
                "name" to paywallId,
                "components" to emptyList<Any>(),
                "mobileDisplay" to mobileDisplay
            ))
            intent.putExtra("paywall_config", paywallJson)
            activity.startActivity(intent)
            // Dismissed is reported right after startActivity returns. This path reports nothing
            // else afterwards, whatever happens in the launched activity.
            handler(PlacementResult.Dismissed)
        } catch (e: Exception) {
            // Any failure, including a missing class, gets this fixed message, and the caught
            // exception is not attached.
            handler(PlacementResult.Error(
                Exception("Paywall presenter not configured. Include selrator-compose or selrator-webview module.")
            ))
        }
    }

    private companion object {
        /**
         * 60000 ms is one minute, the age at which a cached no-params evaluation is fetched again.
         */
        const val EVALUATION_TTL_MS = 60_000L
    }
}
