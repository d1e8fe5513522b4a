/*
 * Keeps the SDK's process-wide state in one singleton: the dependency container, a replaceable
 * coroutine scope, and observable flows for subscription status, configuration status, customer
 * info and interface style. A journey poller sends server actions to handleJourneyAction, which
 * can only present them while lifecycle callbacks are tracking a resumed activity.
 * refreshSubscriptionStatus turns fetched customer info into a status, saves its name to shared
 * preferences and notifies the delegate and the event bus on a change. restorePersistedStatus
 * reads that saved name back at startup. reset undoes all of this and leaves the object ready to
 * be configured again.
 */
package io.selrator.core

import android.content.Context
import android.util.Log
import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.PaywallInfo
import io.selrator.managers.JourneyActionPoller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object SelraTor {

    private const val TAG = "SelraTor"
    private const val PREFS_NAME = "selrator_sdk"
    private const val KEY_SUBSCRIPTION_STATUS = "last_subscription_status"

    /**
     * Null until configured and set back to null by reset; requireContainer throws while it is
     * null, and most other methods simply return early.
     */
    internal var container: DependencyContainer? = null

    // Set once the SDK is configured; cleared by reset().
    private var isConfigured = false

    // Lifecycle callbacks: stored so they can be unregistered during reset().
    private var lifecycleCallbacks: android.app.Application.ActivityLifecycleCallbacks? = null

    // Current foreground activity tracked via lifecycle callbacks.
    // Used for journey paywall presentation.
    internal var currentActivity: java.lang.ref.WeakReference<android.app.Activity>? = null

    private val registeredModules = mutableListOf<SelraTorModule>()

    // Current logged-in user ID
    private var currentUserId: String? = null

    /** JourneyActionPoller — held so it can be destroyed on reset(). */
    private var journeyPoller: JourneyActionPoller? = null

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; this is a var because
     * reset cancels the scope and installs a fresh one.
     */
    private var sdkScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Currently active paywall presentation handler.
    @Volatile
    private var currentPresentationHandler: PaywallPresentationHandler? =
        null

    /**
     * Starts as UNKNOWN, can be seeded from disk by restorePersistedStatus, and goes back to
     * UNKNOWN on reset.
     */
    private val _subscriptionStatus = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.UNKNOWN)

    private val _configurationStatus = MutableStateFlow<ConfigurationStatus>(ConfigurationStatus.Pending)

    private val _customerInfo = MutableStateFlow<CustomerInfo?>(null)

    @Volatile
    private var _isPaywallPresented = false

    private var latestPaywallInfo: PaywallInfo? = null

    private val _interfaceStyleFlow = MutableStateFlow<InterfaceStyle?>(null)

    // Time of the last successful entitlement refresh, in epoch milliseconds.
    @Volatile
    private var lastEntitlementRefreshAtMs = 0L

    // MARK: - WebView Pool Manager Interface

    /**
     * Interface for WebView pool management.
     */
    interface WebViewPoolManagerInterface {
        /**
         * onReady is a callback that the implementation invokes; this interface does not say which
         * thread it runs on.
         */
        fun initialize(
            context: android.content.Context,
            placements: List<PlacementConfig>,
            apiKey: String,
            onReady: () -> Unit
        )
        fun isPreloaded(paywallId: String): Boolean
        fun releaseAll()
    }

    /** Reset the SDK to its pre-configuration state, clearing all user data. */
    @JvmStatic
    fun reset() {
        // Captured before step 3 nulls the container, because clearing the anonymous identity and
        // unregistering callbacks further down still need it.
        val context = container?.context
        // ── 1. Cancel in-flight work and recreate the scope ──────────
        sdkScope.cancel()
        // Cancelling the old scope also stops the journey poller's run coroutine; the new scope
        // lets work be launched again after reset.
        sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // ── 2. Tear down caches and pools ────────────────────────────
        container?.webViewPoolManager?.releaseAll()
        container?.cacheManager?.clearAll()

        // Reset media prefetcher (optional Compose module, looked up by reflection)
        try {
            // The class is looked up by name so the core does not depend on the Compose module at
            // compile time; INSTANCE is the static field of a Kotlin object, so get(null) reads it
            // without a receiver.
            val prefetchClass = Class.forName("io.selrator.compose.MediaPrefetcher")
            val instance = prefetchClass.getDeclaredField("INSTANCE").get(null)
            if (instance != null) {
                val resetMethod = prefetchClass.getMethod("reset")
                resetMethod.invoke(instance)
            }
        } catch (e: ClassNotFoundException) {
            // Compose module absent — no media prefetcher to reset
        } catch (e: Exception) {
            // Any other reflection failure is logged and reset carries on with the remaining
            // teardown steps.
            Log.w(TAG, "Failed to reset media prefetcher", e)
        }

        // ── 3. Clear all container references ────────────────────────
        container = null
        isConfigured = false
        delegate = null
        // Wipe the persisted anonymous identity.
        context?.let { ctx -> clearPersistedAnonymousIdentity(ctx) }
        currentUserId = null
        currentPresentationHandler = null

        // ── 4. Clear observable state ────────────────────────────────
        _subscriptionStatus.value = SubscriptionStatus.UNKNOWN
        _configurationStatus.value = ConfigurationStatus.Pending
        _customerInfo.value = null
        _isPaywallPresented = false
        latestPaywallInfo = null
        _interfaceStyleFlow.value = null

        // ── 5. Destroy poller ────────────────────────────────────────
        journeyPoller?.destroy()
        journeyPoller = null

        // ── 6. Destroy remaining managers and clear shared utilities ────
        ConsentManager.reset()
        ProductSelectionBridge.clearAll()

        // Each module is reset before the list is emptied, so modules must register again after
        // reconfiguration.
        registeredModules.forEach { it.reset() }
        registeredModules.clear()
        SelraTorEventBus.clear()

        // Unregistering happens only when the captured context is itself an Application, but the
        // stored callbacks reference is cleared either way.
        val cb = lifecycleCallbacks
        if (cb != null) {
            (context as? android.app.Application)?.unregisterActivityLifecycleCallbacks(cb)
        }
        lifecycleCallbacks = null

        currentActivity = null
    }

    // MARK: - Private Methods

    private fun requireContainer(): DependencyContainer =
        container ?: throw IllegalStateException(
            "SelraTor SDK not configured. Call configure() first."
        )

    /**
     * Replaces any running journey poller with a new one for [userId] and starts it.
     */
    private fun startJourneyPoller(userId: String) {
        // The old poller is destroyed first so only one poller is ever polling; without a
        // container the method returns without creating a replacement.
        journeyPoller?.destroy()
        val dc = container ?: return
        journeyPoller = JourneyActionPoller(
            apiClient = dc.apiClient,
            userId = userId,
            listener = object : JourneyActionPoller.Listener {
                override fun onJourneyAction(actionId: String, actionType: String, config: Map<String, Any>) {
                    handleJourneyAction(actionId, actionType, config)
                }
            }
        ).also {
            // Running inside sdkScope ties the poller's loop to reset, which cancels the scope as
            // well as calling destroy.
            sdkScope.launch { it.run() }
        }
    }

    /**
     * Needs a live resumed activity, otherwise it reports the failure in the background. The
     * paywall id comes from paywall_id and falls back to placement_id, so the config
     * {"placement_id": "p1"} presents "p1". Values that are not Strings count as missing because
     * of the as? casts.
     */
    internal fun handleJourneyAction(
        actionId: String, actionType: String, config: Map<String, Any>
    ) {
        val activity = currentActivity?.get()
        if (activity == null) {
            Log.w(TAG, "Journey action received but no current activity — skipping")
            sdkScope.launch { reportMissingJourneyActivity(actionId) }
            return
        }

        when (actionType) {
            "present_paywall" -> {
                val paywallId = config["paywall_id"] as? String
                    ?: config["placement_id"] as? String
                if (paywallId == null) {
                    sdkScope.launch { reportMissingPaywallId(actionId) }
                    return
                }
                sdkScope.launch {
                    presentJourneyPaywall(paywallId, activity, actionId)
                }
            }
            "present_survey" -> {
                val surveyId = config["survey_id"] as? String
                if (surveyId == null) {
                    sdkScope.launch { reportMissingSurveyId(actionId) }
                    return
                }

                sdkScope.launch {
                    presentJourneySurvey(actionId, actionType, surveyId)
                }
            }
            else -> {
                // Unrecognised types are logged only; unlike the missing-id cases, nothing is
                // reported back.
                Log.w(TAG, "Unknown journey action type: $actionType — ignoring (server-side action)")
            }
        }
    }

    // ── Subscription Status ───────────────────────────────────────────────

    @JvmStatic
    suspend fun refreshSubscriptionStatus() {
        // Silently does nothing when the SDK is not configured or no user is set.
        val dc = container ?: return
        try {
            val userId = currentUserId ?: return
            val customerManager = dc.customerManager
            val receiptProcessor = dc.receiptProcessor

            // A failed fetch gives null, which produces UNKNOWN below while leaving the last good
            // customer info in place.
            val info = customerManager.fetch(userId, receiptProcessor = receiptProcessor).getOrNull()
            if (info != null) {
                _customerInfo.value = info
            }

            // Order sets precedence: a trialling user is TRIAL even with active subscriptions.
            // Info with no subscriptions but one active entitlement gives ACTIVE with that
            // entitlement, and info with only an expired subscription gives EXPIRED.
            val status = if (info != null) {
                val activeEntitlements = info.entitlements.filter { it.isActive }.toSet()
                when {
                    info.isInTrial -> SubscriptionStatus.TRIAL(activeEntitlements)
                    info.isInGracePeriod -> SubscriptionStatus.GRACE_PERIOD(activeEntitlements)
                    info.activeSubscriptions.isNotEmpty() -> SubscriptionStatus.ACTIVE(activeEntitlements)
                    activeEntitlements.isNotEmpty() -> SubscriptionStatus.ACTIVE(activeEntitlements)
                    info.hasExpiredSubscription -> SubscriptionStatus.EXPIRED
                    else -> SubscriptionStatus.NOT_SUBSCRIBED
                }
            } else {
                SubscriptionStatus.UNKNOWN
            }
            val oldStatus = _subscriptionStatus.value
            _subscriptionStatus.value = status
            // Only the status name is stored; the entitlement set is lost, and
            // restorePersistedStatus brings the status back with an empty set.
            container?.context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.putString(KEY_SUBSCRIPTION_STATUS, status.name)
                ?.apply()

            // Delegate and event-bus notifications fire only on a change, so new customer info
            // with the same status never reaches onCustomerInfoUpdated.
            if (oldStatus != status) {
                delegate?.onSubscriptionStatusChanged(status)
                if (info != null) {
                    delegate?.onCustomerInfoUpdated(info)
                }
                delegate?.onAnalyticsEvent(
                    SelraTorAnalyticsEvent(
                        type = "subscription_status_changed",
                        params = mapOf("old_status" to oldStatus.name, "new_status" to status.name)
                    )
                )
                SelraTorEventBus.emit("subscription_status_changed", mapOf("old_status" to oldStatus.name, "new_status" to status.name))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to refresh subscription status: ${e.message}")
        }
    }

    /**
     * Rehydrate the last-known subscription status from disk so the value is
     * available before the first async [refreshSubscriptionStatus] fetch completes.
     */
    private fun restorePersistedStatus(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A name that matches none of these branches, or no stored value, leaves the current
            // status untouched.
            val stored = prefs.getString(KEY_SUBSCRIPTION_STATUS, null) ?: return
            val restored = when (stored) {
                "ACTIVE" -> SubscriptionStatus.ACTIVE(emptySet())
                "TRIAL" -> SubscriptionStatus.TRIAL(emptySet())
                "EXPIRED" -> SubscriptionStatus.EXPIRED
                "GRACE_PERIOD" -> SubscriptionStatus.GRACE_PERIOD(emptySet())
                "NOT_SUBSCRIBED" -> SubscriptionStatus.NOT_SUBSCRIBED
                else -> return
            }
            _subscriptionStatus.value = restored
            if (container?.config?.enableLogging == true) {
                Log.d(TAG, "[BD] Restored persisted subscription status: $stored")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to restore persisted subscription status", e)
        }
    }

    /**
     * Records a sandbox purchase with the backend in the background.
     */
    private fun recordSandboxPurchase(
        dc: DependencyContainer,
        productId: String,
        orderId: String?
    ) {
        // Read before launching, so a user change during the background call does not alter which
        // user the purchase is recorded for.
        val userId = currentUserId
        sdkScope.launch {
            recordSandboxPurchaseAction(dc, productId, userId, orderId)
        }
    }

    // ── Lifecycle ──

    /**
     * Registers an ActivityLifecycleCallbacks on the Application to track
     * the current foreground activity.
     */
    private fun registerLifecycleCallbacks(context: Context) {
        // Uses the application context, so any Context works; returns without tracking if it is
        // not an Application.
        val application = context.applicationContext as? android.app.Application ?: return

        // Unregister any previously registered callbacks before adding new ones.
        lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }

        val callbacks = object : android.app.Application.ActivityLifecycleCallbacks {
            // Only resumes are tracked, held weakly so the SDK never keeps a finished activity
            // alive; every resume, including moving between activities, triggers foreground
            // handling.
            override fun onActivityResumed(activity: android.app.Activity) {
                currentActivity = java.lang.ref.WeakReference(activity)
                onAppForegrounded()
            }

            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
            override fun onActivityStarted(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivityStopped(activity: android.app.Activity) {}
            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
            override fun onActivityDestroyed(activity: android.app.Activity) {}
        }
        lifecycleCallbacks = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    /**
     * Called when the app comes to the foreground.
     */
    internal fun onAppForegrounded() {
        if (container?.config?.enableLogging == true) Log.d(TAG, "App foregrounded")
        sdkScope.launch {
            handleAppForegrounded()
        }
    }

    /**
     * Re-fetch entitlements from the backend only if the last successful refresh is older
     * than [maxAgeSeconds] (default: 24 hours). Silent no-op if still fresh.
     */
    suspend fun refreshEntitlementsIfStale(maxAgeSeconds: Long = 86400L) {
        // With the default, the threshold is 86,400,000 ms, so a refresh from one hour ago
        // (3,600,000 ms) returns early. The initial timestamp of 0 makes the first call always
        // fetch.
        val nowMs = System.currentTimeMillis()
        val ageMs = nowMs - lastEntitlementRefreshAtMs
        if (ageMs < maxAgeSeconds * 1_000L) return

        val result = getCustomerInfo()
        // The timestamp moves only on success, so a failed fetch is retried on the next call. It
        // uses the time taken before the fetch.
        if (result.isSuccess) {
            lastEntitlementRefreshAtMs = nowMs
        }
    }
}
