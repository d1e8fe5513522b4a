/*
 * Acts as the single entry point for identity changes, analytics forwarding, LLM tracing and
 * prompt fetches, all of which go through a container that stays null until configured. logIn and
 * logOut change the same identity in the same order: PaywallManager's cache and user, then the
 * analytics module, then customer data, then the purchase adapter. The customer info state flow
 * only holds the result of a successful fetch and is cleared on logout. Fire-and-forget work runs
 * on an SDK-owned IO scope, so callers never wait for it and its failures are only logged.
 */
package io.selrator.core

import android.util.Log
import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.EntitlementInfo
import io.selrator.core.models.IdentifyOptions
import io.selrator.core.models.LogInResult
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object SelraTor {

    private const val TAG = "SelraTor"

    /**
     * Dependency container — wired up during configure()
     */
    internal var container: DependencyContainer? = null

    /**
     * Registered SDK modules.
     */
    private val registeredModules: MutableList<SelraTorModule> = mutableListOf()

    /**
     * Current user ID: the ID passed to logIn, or the derived anonymous ID after logOut.
     */
    private var currentUserId: String? = null

    /**
     * Coroutine scope for SDK-owned background work.
     */
    private var sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Latest customer info. Set by a successful logIn()/identify() and cleared by logOut().
     */
    private val _customerInfo: MutableStateFlow<CustomerInfo?> = MutableStateFlow(null)

    // ── Escape hatches ──────────────────────────────────────────────────

    /**
     * Fire-and-forget LLM tracing.
     * Safe to call before configure()—no-ops if not configured.
     *
     * @param params Map of trace fields
     */
    @JvmStatic
    fun traceLLM(params: Map<String, Any?>) {
        val dc = container ?: return
        // The container is read into dc before launching, so the coroutine uses the container as
        // it was at call time even if it changes afterwards.
        sdkScope.launch {
            // The scope's SupervisorJob keeps one failed child from cancelling the others, and
            // this catch also stops the exception from reaching the scope at all.
            try {
                dc.apiClient.traceLLM(params)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to trace LLM: ${e.message}")
            }
        }
    }

    /**
     * Fetch a managed prompt by name.
     * Returns the prompt map, or null on error or when not configured.
     *
     * @param name Prompt name to fetch
     * @param version Optional specific version; null for latest
     */
    @JvmStatic
    suspend fun fetchPrompt(name: String, version: Int? = null): Map<String, Any?>? {
        val dc = container ?: return null
        // getOrNull turns a failed Result into null, so callers cannot tell a network error from
        // "not configured". The call runs in the caller's coroutine context, not sdkScope.
        return dc.apiClient.fetchPrompt(name, version).getOrNull()
    }

    /**
     * Track an analytics event with string properties.
     * Alias for trackEvent — provides a cleaner API for string-only property maps.
     *
     * @param name Event name (e.g. "onboarding_started")
     * @param properties String key-value pairs
     */
    @JvmStatic @JvmName("trackEventStringMap")
    fun trackEventStringMap(name: String, properties: Map<String, String>) {
        trackEvent(name, properties)
    }

    /**
     * Flush pending analytics events immediately.
     * Safe to call if the Analytics module is not enabled—gracefully no-ops.
     */
    @JvmStatic
    fun flushAnalytics() {
        // With no analytics module registered, the safe call makes this do nothing.
        findAnalyticsModule()?.flush()
    }

    /**
     * Find a registered AnalyticsModuleInterface, if analytics is enabled.
     */
    private fun findAnalyticsModule(): AnalyticsModuleInterface? {
        // Scans in registration order and returns the first match. With several analytics modules,
        // only the earliest one ever gets identify, resetIdentity or flush calls.
        return registeredModules.filterIsInstance<AnalyticsModuleInterface>().firstOrNull()
    }

    // ── Stubs ───────────────────────────────────────────────────────────

    /**
     * No-op stub: only logs how many entitlements were received.
     */
    @JvmStatic
    fun setEntitlements(entitlements: List<EntitlementInfo>) {
        Log.d(TAG, "[setEntitlements] received ${entitlements.size} entitlements (no-op stub — see TODO)")
    }

    /**
     * No-op stub for late-binding a PurchaseController; only logs the request.
     * Pass the controller via SelraTor.configure(purchaseController = ...) instead.
     */
    @JvmStatic
    fun setPurchaseController(controller: PurchaseController) {
        Log.d(TAG, "[setPurchaseController] late binding requested for ${controller.javaClass.simpleName} " +
            "(no-op stub — pass via SelraTor.configure(purchaseController = ...) instead)")
    }

    // ── Identity Management ─────────────────────────────────────────────

    /**
     * Fetch and cache customer data for a known user.
     * Call this after your user authenticates to enable access checks.
     *
     * @param appUserId Your app's user identifier
     * @return LogInResult with the customer info and the new-user flag from the fetch
     */
    @JvmStatic
    suspend fun logIn(appUserId: String): Result<LogInResult> {
        // Clear cached paywalls + reset active identity in PaywallManager BEFORE any async work.
        container?.paywallManager?.clearCache()
        // The identity is changed before the fetch, so if the fetch fails, paywalls, analytics and
        // currentUserId still point at appUserId.
        container?.paywallManager?.setCurrentUserId(appUserId)
        currentUserId = appUserId

        // Tell analytics module about the new identity
        findAnalyticsModule()?.identify(appUserId)

        // map only runs on success. On failure the Result passes its error through and
        // _customerInfo keeps its previous value.
        return requireContainer()
            .customerManager
            .fetchIdentified(appUserId = appUserId)
            .map { (info, isNewUser) ->
                _customerInfo.value = info
                // The fetch result is split into its info and isNewUser parts, and the new-user
                // flag is passed through as it is.
                LogInResult(info, isNewUser)
            }
            .also { result ->
                // Forward the identity to the SelraTor purchase adapter (if configured).
                // Adapter failures are only logged.
                val purchaseAdapter = container?.purchaseController as? SelraTorPurchaseAdapter
                // also runs for both success and failure, so the adapter gets the new identity
                // even when the customer fetch failed.
                if (purchaseAdapter != null) {
                    // runCatching keeps an adapter error from replacing the login Result that the
                    // caller receives.
                    runCatching { purchaseAdapter.setIdentity(appUserId) }
                        .onFailure { err ->
                            android.util.Log.e(
                                TAG,
                                "purchaseAdapter.setIdentity failed: ${err.message}",
                            )
                        }
                }
            }
    }

    /**
     * Clear cached customer data and reset to anonymous mode.
     * Call this when the user signs out.
     */
    @JvmStatic
    fun logOut() {
        // Reset to a derived anonymous identity
        currentUserId = container?.context?.let { ensureAnonymousIdentity(it) }

        // Reset analytics module identity
        findAnalyticsModule()?.resetIdentity()

        // Clear cached paywalls from the previous identity AND reset active identity
        // in PaywallManager.
        container?.paywallManager?.clearCache()
        // currentUserId is set first, so PaywallManager gets the derived anonymous ID. If there is
        // no container or context, it gets null.
        container?.paywallManager?.setCurrentUserId(currentUserId)

        container?.customerManager?.clearCache()
        // Observers see null here right away, before the adapter reset below has run.
        _customerInfo.value = null

        // Forward the reset to the SelraTor purchase adapter in the background.
        val purchaseAdapter = container?.purchaseController as? SelraTorPurchaseAdapter
        if (purchaseAdapter != null) {
            // The adapter reset is launched rather than awaited, so logOut returns at once and may
            // return before setIdentity(null) finishes.
            sdkScope.launch {
                runCatching { purchaseAdapter.setIdentity(null) }
                    .onFailure { err ->
                        android.util.Log.e(
                            TAG,
                            "purchaseAdapter.setIdentity(null) failed: ${err.message}",
                        )
                    }
            }
        }
    }

    /**
     * Identify the user and fetch customer data in one call, then start the journey poller.
     *
     * @param userId The user identifier
     * @param options Identify options
     * @return Result containing LogInResult with customer info
     */
    @JvmStatic
    suspend fun identify(userId: String, options: IdentifyOptions = IdentifyOptions()): Result<LogInResult> {
        // Identify does all of its identity switching and fetching through logIn, so the cache
        // clearing and ordering described there apply here too.
        val result = logIn(userId)
        // The poller starts only after logIn has returned, and it starts whether the login
        // succeeded or failed.
        startJourneyPoller(userId)
        // The caller gets the login Result unchanged, and nothing from the poller start is added
        // to it.
        return result
    }
}
