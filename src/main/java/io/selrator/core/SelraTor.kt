/*
 * Holds the SDK's process-wide state and is the entry point apps call. configure() builds a
 * DependencyContainer, stores worker settings, restarts the background coroutine scope and wires
 * event-bus listeners. Those listeners pass customer updates, purchase events and notification
 * actions on to persistence, flows and the delegate. Most getters read through the container and
 * return null or empty values until configure() has run. Modules can be added with use() either
 * before or after configuration.
 */
package io.selrator.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import io.selrator.core.models.AccessCheckResponse
import io.selrator.core.models.AccessRestrictionListener
import io.selrator.core.models.CustomProduct
import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.EntitlementInfo
import io.selrator.core.models.GoogleReplacementMode
import io.selrator.core.models.IdentifyOptions
import io.selrator.core.models.LogInResult
import io.selrator.core.models.Offering
import io.selrator.core.models.Package
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.PaywallInfo
import io.selrator.core.models.PaywallOverrides
import io.selrator.core.models.ProductType
import io.selrator.core.models.PurchaseParams
import io.selrator.core.models.RestrictionDetails
import io.selrator.core.models.StoreProduct
import io.selrator.core.survey.SurveyManager
import io.selrator.core.survey.SurveyPresenter
import io.selrator.core.theme.SelraTorThemeStore
import io.selrator.managers.CacheFetchPolicy
import io.selrator.managers.DeviceIdentifierManager
import io.selrator.managers.DeviceIdentifiers
import io.selrator.managers.JourneyActionPoller
import io.selrator.managers.OfferingManager
import io.selrator.managers.PlacementResult
import io.selrator.managers.ReviewManager
import io.selrator.managers.ReviewResult
import io.selrator.managers.ReviewTimingConfig
import io.selrator.managers.ReviewTimingManager
import io.selrator.managers.SubscriptionManagementHelper
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmName
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public SDK facade. Delegates to the internal DependencyContainer.
 *
 * Because this is an object, every field below is shared by all callers in the process.
 */
@Suppress("unused")
object SelraTor {

    private const val TAG = "SelraTor"

    @JvmStatic
    val SDK_VERSION: String = "1.0.0"

    /**
     * Replaced with a new container on every configure() call and cleared by reset(), so getters
     * delegating to it see the most recently configured instance.
     */
    internal var container: DependencyContainer? = null
        /**
         * Only code inside this object can assign the container, so outside readers just see null
         * until it is set.
         */
        private set
    /**
     * Set to true as soon as the container exists, before the rest of configure() runs, so use()
     * treats modules added from then on as late arrivals.
     */
    private var isConfigured = false

    @JvmStatic
    internal fun getDependencyContainer(): DependencyContainer? = container

    /**
     * Stays null until `initializeReviewTiming`, so the record and eligibility calls below do
     * nothing before that.
     */
    private var reviewTimingManager: ReviewTimingManager? = null
    /**
     * Set by `initializeReviewTiming`, or created on first use by `requestReview` or
     * `canRequestReview` and then reused.
     */
    private var reviewManager: ReviewManager? = null
    // Lifecycle callbacks: stored so they can be unregistered during reset().
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    // Current foreground activity tracked via lifecycle callbacks.
    // Used for journey paywall presentation.
    private var currentActivity: WeakReference<Activity>? = null
    private val registeredModules = mutableListOf<SelraTorModule>()
    /**
     * Backing store for the identified user.
     */
    private var currentUserId: String? = null

    /**
     * Backing store for optional group attributes.
     */
    private val currentGroups = ConcurrentHashMap<String, String>()

    /** JourneyActionPoller — held so it can be destroyed on reset(). */
    internal var journeyPoller: JourneyActionPoller? = null
    /**
     * The SupervisorJob lets one failing launch (for example the offerings warmup) end without
     * cancelling its siblings. configure() cancels this scope and replaces it.
     */
    private var sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held weakly so the SDK does not keep the app's delegate alive; once it is collected,
     * delegate reads return null and the event bridge in configure() silently skips callbacks.
     */
    private var delegateRef: WeakReference<SelraTorDelegate>? = null

    /** Current paywall presentation handler. */
    @Volatile
    private var currentPresentationHandler: PaywallPresentationHandler? = null

    @JvmStatic
    fun getCurrentPresentationHandler(): PaywallPresentationHandler? = currentPresentationHandler

    /**
     * Assigning null drops the reference entirely instead of wrapping null.
     */
    @JvmStatic
    var delegate: SelraTorDelegate?
        get() = delegateRef?.get()
        set(value) { delegateRef = if (value != null) WeakReference(value) else null }

    /**
     * Starts as UNKNOWN, can be seeded from disk by restorePersistedStatus, and goes back to
     * UNKNOWN on reset.
     */
    private val _subscriptionStatus = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.UNKNOWN)
    @JvmStatic
    val subscriptionStatus: StateFlow<SubscriptionStatus> = _subscriptionStatus.asStateFlow()

    private val _configurationStatus = MutableStateFlow<ConfigurationStatus>(ConfigurationStatus.Pending)
    @JvmStatic
    val configurationStatus: StateFlow<ConfigurationStatus> = _configurationStatus.asStateFlow()

    internal val _customerInfo = MutableStateFlow<CustomerInfo?>(null)
    @JvmStatic
    val customerInfo: StateFlow<CustomerInfo?> = _customerInfo.asStateFlow()

    /**
     * Before configure() each read builds a new flow that nothing emits into, so a collector must
     * read this property again after configuration to receive customer updates.
     */
    @JvmStatic
    val customerInfoStream: SharedFlow<CustomerInfo>
        get() = container?.customerManager?.customerInfoStream
            ?: MutableSharedFlow<CustomerInfo>(replay = 1).asSharedFlow()

    /** Entitlements granted by the given product for the current customer. */
    @JvmStatic
    fun entitlementsForProduct(productId: String): List<EntitlementInfo> {
        // Returns an empty list both before configuration and while no customer has been loaded.
        val info = container?.customerManager?.currentCustomer ?: return emptyList()
        val resolved = resolveStoreProductId(productId)
        return info.entitlementsByProductId(resolved)
    }

    /**
     * Volatile so UI threads reading isPaywallPresented see writes made on other threads.
     */
    @Volatile
    private var _isPaywallPresented: Boolean = false

    @JvmStatic
    val isPaywallPresented: Boolean
        get() = _isPaywallPresented

    /**
     * Only this object can assign it; callers get a read-only view of the last paywall shown.
     */
    @JvmStatic
    var latestPaywallInfo: PaywallInfo? = null
        private set

    /**
     * A null value means the system default, matching what setInterfaceStyle logs as "system".
     */
    private val _interfaceStyleFlow = MutableStateFlow<InterfaceStyle?>(null)
    @JvmStatic
    val interfaceStyleFlow: StateFlow<InterfaceStyle?> = _interfaceStyleFlow.asStateFlow()

    @Volatile
    private var displayStyleOverrideForTest: String? = null

    /**
     * Listener for access restriction events.
     * Set this to handle when a user is restricted.
     */
    @JvmStatic
    var accessRestrictionListener: AccessRestrictionListener? = null

    // Time of the last successful entitlement refresh, in epoch milliseconds.
    @Volatile
    private var lastEntitlementRefreshAtMs: Long = 0L

    private const val ANON_PREFS_NAME = "selrator_identity"
    private const val ANON_PREFS_KEY = "anonymous_user_id"
    private const val ANON_PREFIX = "\$SelraTorAnonymousID:"

    /** Whether the SDK has been configured. */
    @JvmStatic
    fun isConfigured(): Boolean = isConfigured

    /** Current interface style. */
    @JvmStatic
    val interfaceStyle: InterfaceStyle?
        get() = _interfaceStyleFlow.value

    /** Entitlements of an active, trial or grace-period subscription. */
    @JvmStatic
    val entitlements: Set<EntitlementInfo>
        get() = when (val status = _subscriptionStatus.value) {
            is SubscriptionStatus.ACTIVE -> status.entitlements
            is SubscriptionStatus.TRIAL -> status.entitlements
            is SubscriptionStatus.GRACE_PERIOD -> status.entitlements
            else -> emptySet()
        }

    /**
     * Cached offerings snapshot. Returns null when the SDK is not yet
     * configured.
     */
    @JvmStatic
    val offerings: List<Offering>?
        get() = container?.offeringManager?.cachedOfferingsSnapshot()

    /**
     * Null until configure() has created the container; otherwise it reflects whatever snapshot
     * the offering manager currently holds.
     */
    @JvmStatic
    val currentOffering: Offering?
        get() = container?.offeringManager?.currentOfferingSnapshot()

    /**
     * Clears the current presentation handler.
     */
    @JvmStatic
    fun clearCurrentPresentationHandler() {
        currentPresentationHandler = null
    }

    /**
     * Updates runtime themeable surface values used by SelraTor UI.
     */
    @JvmStatic
    fun updateTheme(overrides: Map<String, String>?) {
        // A null map is passed straight through to the theme store, which decides how to treat it.
        SelraTorThemeStore.update(overrides)
    }

    /**
     * Configure the SDK with the given API key.
     * Must be called before any other SelraTor methods.
     */
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        apiKey: String,
        config: SelraTorConfig = SelraTorConfig(apiKey),
        purchaseController: PurchaseController? = null
    ) {
        // The application context is used so the container and callbacks never hold on to an
        // Activity passed in by the caller.
        val appContext = context.applicationContext
        val dc = DependencyContainer(appContext, config, apiKey, purchaseController).also { container = it }
        isConfigured = true

        // Write config to worker preferences
        appContext.getSharedPreferences("selrator_worker_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("api_key", apiKey)
            .putString("environment", config.environment.name)
            .putBoolean("enable_logging", config.enableLogging)
            .apply()

        // Schedule periodic sync worker
        schedulePeriodicSync(appContext)

        // Re-create sdkScope with clean SupervisorJob()
        sdkScope.cancel()
        // The old scope is cancelled before any new launches, so jobs from a previous configure()
        // (warmup, receipt processing, notification tracking) stop instead of running against the
        // replaced container.
        sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Propagate logging config
        SelraTorLogger.isEnabled = config.enableLogging ||
            config.logLevel != null
        // With enableLogging false and logLevel null, logging is disabled and the level comes from
        // fromBoolean(false); setting any logLevel turns logging on and uses that level.
        SelraTorLogger.logLevel = config.logLevel ?: SelraTorLogLevel.fromBoolean(config.enableLogging)

        // Restore persisted status
        restorePersistedStatus(appContext)

        // Persist customer info and update the interface style on every update.
        dc.customerManager.setCustomerInfoUpdateListener { info ->
            val isSandbox = SelraTorApiCallerBridge.getInstance()?.isSandbox?.value == true
            RuntimeCredentialPreferencesPersister.shared.persistCustomerInfo(
                info,
                isSandbox = isSandbox
            )
            _interfaceStyleFlow.value = InterfaceStyle.fromWire(info.appearance)
        }

        // Log when a sandbox API key is used
        if (isSandboxApiKey(apiKey)) {
            // Only a diagnostic log; configuration continues the same way for sandbox and live
            // keys.
            Log.d("SelraTor", "[BD] ⚠️ Sandbox mode active (bd_public_test_* or bd_secret_test_* key). Use dashboard Force Scenario for error simulation.")
        }

        // Register lifecycle callbacks
        registerLifecycleCallbacks(appContext)

        // Warm offerings in the background.
        sdkScope.launch {
            try {
                // A failed warmup is only logged; offerings can still be fetched later through the
                // offering manager.
                dc.offeringManager.fetchOfferings()
            } catch (e: Exception) {
                Log.w("SelraTor", "Background offerings warmup failed", e)
            }
        }

        // Process pending receipts, then sync purchases, in the background
        sdkScope.launch {
            try {
                // Pending receipts are processed before purchases are synced because both steps
                // run one after the other in one coroutine; a failure in the first is logged and
                // the sync still runs.
                dc.receiptProcessor.processPendingReceipts()
            } catch (e: Exception) {
                Log.w("SelraTor", "Failed to process pending receipts on init: ${e.message}")
            }
            try {
                dc.purchaseManager.syncPurchases()
            } catch (e: Exception) {
                Log.w("SelraTor", "Failed to sync purchases on init: ${e.message}")
            }
        }

        // Notify modules that all setup is complete.
        for (module in registeredModules) {
            // Modules added with use() before configure() are given the client and config and
            // notified here; modules added afterwards are set up inside use(). Calling
            // configure() again sets up every registered module again.
            module.setNetworkClient(dc.apiClient)
            module.configure(dc.config)
            module.onAllModulesReady(dc.eventBus)
        }

        // Subscribe to notification_opened events for journey action tracking
        dc.eventBus.subscribe("notification_opened") { event ->
            val payload = event.properties
            // Each id must be present as a String; if any is missing or has another type, the
            // event is ignored and nothing is tracked.
            val notificationId = payload["notification_id"] as? String
            val treatmentId = payload["treatment_id"] as? String
            val actionId = payload["action_id"] as? String
            if (notificationId != null && treatmentId != null && actionId != null) {
                // Tracking is launched on sdkScope, so a later configure() cancels tracking calls
                // still in flight.
                sdkScope.launch {
                    dc.notificationTracker.trackAction(
                        notificationId = notificationId,
                        treatmentId = treatmentId,
                        actionId = actionId,
                    )
                }
            }
        }

        // Bridge SelraTorEventBus events to SelraTorDelegate callbacks
        dc.eventBus.subscribe("*") { event ->
            when (event.type) {
                "purchase_completed" -> {
                    // Events of other types fall through the when and are ignored; a purchase
                    // event without a String productId produces no delegate callback.
                    val productId = event.properties["productId"] as? String ?: return@subscribe
                    // A missing transaction id becomes an empty string, so the delegate always
                    // receives a non-null value.
                    val transactionId = event.properties["transactionId"] as? String ?: ""
                    delegate?.onPurchaseCompleted(productId, TransactionInfo(transactionId, productId, null))
                }
                "purchase_failed" -> {
                    val productId = event.properties["productId"] as? String ?: return@subscribe
                    // The payload carries only a message, so it is wrapped in SelraTorError.Unknown;
                    // with no message the text is "unknown".
                    val error = SelraTorError.Unknown(event.properties["error"] as? String ?: "unknown")
                    delegate?.onPurchaseFailed(productId, error)
                }
                "purchase_cancelled" -> {
                    val productId = event.properties["productId"] as? String ?: return@subscribe
                    delegate?.onPurchaseCancelled(productId)
                }
                "purchase_restored" -> {
                    // Each element is turned into a string with toString(), so non-string ids
                    // still reach the delegate. A payload without a list skips the callback.
                    val transactionIds = (event.properties["transactionIds"] as? List<*>)?.map { it.toString() }
                        ?: return@subscribe
                    delegate?.onRestoreCompleted(RestoreResult.Restored(transactionIds.map { RestoredPurchase(it, "") }))
                }
                "purchase_deferred" -> {
                    val productId = event.properties["productId"] as? String ?: return@subscribe
                    delegate?.onPurchaseDeferred(productId)
                }
            }
        }

        // Route open_paywall notification actions and event-triggered surveys
        dc.eventBus.subscribe("notification_opened", ::onPaywallOpenEvent)
        dc.eventBus.subscribe("*", ::onSurveyEvent)

        // Generate a persistent anonymous user ID if one was not set before configure()
        if (currentUserId == null) {
            // An id set before configure() is kept; only when none exists is a persistent
            // anonymous id created.
            currentUserId = ensureAnonymousIdentity(appContext)
        }
        // The paywall manager receives the id after any anonymous id has been created, so it is
        // never left null by this path.
        dc.paywallManager.setCurrentUserId(currentUserId)

        // Initialize review timing manager
        if (reviewTimingManager == null) {
            // Guarded so a repeated configure() keeps the existing review timing manager rather
            // than initialising a second one.
            initializeReviewTiming(appContext)
        }

        // Set only after listeners, modules and identity are in place, so observers of
        // configurationStatus see Configured once setup has finished.
        _configurationStatus.value = ConfigurationStatus.Configured
        if (config.enableLogging) {
            // The caching mode is derived from whether the container created a cache manager.
            Log.d("SelraTor", "SelraTor SDK configured with ${if (dc.cacheManager != null) "disk caching" else "memory-only caching"}")
        }
    }

    /**
     * Registers a module with the SDK and configures it with the running core APIs.
     *
     * @param module The billing module to register
     */
    @JvmStatic
    fun use(module: SelraTorModule) {
        // The module is recorded first so that a later configure() also notifies it, even when it
        // was added before any container existed.
        registeredModules.add(module)

        val dc = container
        if (dc != null) {
            // Only done when a container already exists; a module added before configure() is
            // given its network client and config by configure().
            module.setNetworkClient(dc.apiClient)
            module.configure(dc.config)
        }

        if (isConfigured) {
            // Normally the container's own bus, since isConfigured is set in the same step that
            // assigns the container.
            val eventBus = container?.eventBus ?: SelraTorEventBus
            module.onAllModulesReady(eventBus)
        }
    }

    /** Returns the list of registered modules. */
    @JvmStatic
    fun getModules(): List<SelraTorModule> = registeredModules.toList()

    /** Returns the PaywallManager instance for use by UI components. */
    @JvmStatic
    fun getPaywallManager(): PaywallManager? = container?.paywallManager

    /** Returns the OfferingManager instance for offering queries. */
    @JvmStatic
    fun getOfferingManager(): io.selrator.managers.OfferingManager = requireContainer().offeringManager

    /** Returns the TrialEligibilityManager for trial checks. */
    @JvmStatic
    fun getTrialEligibilityManager(): io.selrator.managers.TrialEligibilityManager = requireContainer().trialEligibilityManager

    /*
     * Serves as the SDK's static entry point: each public suspend call gets the dependency container
     * from requireContainer and hands the request to the paywall or offering manager, returning that
     * manager's Result unchanged. The test-only path stores a display-style override in a shared
     * field, then presents the paywall. The override is meant to be read and cleared once through
     * consumeDisplayStyleOverrideForTest.
     */
    @JvmStatic
    suspend fun fetchPaywall(identifier: String): Result<PaywallConfiguration> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.fetchPaywall(identifier)
    }

    @JvmStatic
    suspend fun getOfferings(forceRefresh: Boolean = false): Result<List<Offering>> {
        val dependencies = requireContainer()
        return dependencies.offeringManager.fetchOfferings(forceRefresh)
    }

    // ---------- PREVIEW ----------

    @JvmStatic
    suspend fun fetchPreviewPaywall(token: String): Result<PreviewPaywallResult> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.fetchPreviewPaywall(token)
    }

    // ---------- DRAFTS + LIST ----------

    @JvmStatic
    suspend fun fetchPaywallDraft(identifier: String): Result<PaywallConfiguration> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.fetchPaywallDraft(identifier)
    }

    @JvmStatic
    suspend fun listPaywalls(): Result<List<PaywallListItem>> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.listPaywalls()
    }

    // ---------- TEST-ONLY PRESENTATION ----------

    /**
     * Presents a paywall with a one-shot override of its `displayStyle`.
     * The override is cleared the first time it is read through
     * [consumeDisplayStyleOverrideForTest].
     */
    @JvmStatic
    suspend fun presentPaywallForTest(
        paywallId: String,
        displayStyleOverride: String,
        activity: Activity,
        handler: PaywallPresentationHandler? = null,
    ): Boolean {
        // Stored before presentPaywall is called, so the override is already pending when the
        // presentation reads it.
        displayStyleOverrideForTest = displayStyleOverride
        return presentPaywall(paywallId, activity, handler = handler)
    }

    /** Returns the pending display style override, if any, and clears it. */
    @JvmStatic
    internal fun consumeDisplayStyleOverrideForTest(): String? {
        // Reading the value and then nulling it makes the override apply once; a second call
        // returns null until the field is set again.
        val value = displayStyleOverrideForTest
        displayStyleOverrideForTest = null
        return value
    }

    /*
     * SelraTor is a singleton facade that reaches the SDK's managers through a `container` set
     * elsewhere, so that container must exist before any call here. presentPaywall fetches a paywall
     * through the paywall manager and notifies the delegate. It then hands display to a registered UI
     * presenter, or starts a WebView activity looked up by class name, and reports the outcome to the
     * handler, the delegate, analytics and the event bus. getPaywall fetches the same way and returns
     * the configuration itself. The purchase overloads check for a custom product, resolve the ID, and
     * run executePurchase with a lambda that picks how the pipeline is called.
     */
    // ----- Paywall -----

    /**
     * Fetches and presents a paywall by [paywallId].
     * Uses the registered UI presenter if there is one, otherwise falls back to the WebView paywall activity.
     * Returns `true` if the paywall was presented, `false` on error or if no presenter is available.
     */
    @JvmStatic
    suspend fun presentPaywall(
        paywallId: String,
        activity: Activity,
        params: Map<String, Any> = emptyMap(),
        handler: PaywallPresentationHandler? = null,
    ): Boolean {
        // The handler is recorded before the container check, so it always reflects the latest
        // call, even one that fails at once.
        currentPresentationHandler = handler

        val paywallInfo = PaywallInfo(
            identifier = paywallId,
            presentationSourceType = "manual",
        )
        latestPaywallInfo = paywallInfo

        // With no container, only the handler's onError hears of it: no delegate or analytics
        // event is sent, and the call returns false.
        val dc = container ?: run {
            val error = IllegalStateException("SelraTor SDK not configured.")
            handler?.onError?.invoke(error)
            currentPresentationHandler = null
            return false
        }

        return try {
            val paywallManager = dc.paywallManager
            val paywallResult = paywallManager.fetchPaywall(paywallId)
            // The `return false` inside `run` leaves presentPaywall itself. If the fetch failed,
            // its exception is reported. If it succeeded with null, a "Paywall not found"
            // exception is built instead.
            val paywall = paywallResult.getOrNull()
                ?: run {
                    val error = paywallResult.exceptionOrNull() ?: Exception("Paywall not found: $paywallId")
                    handler?.onError?.invoke(error as Exception)
                    delegate?.onAnalyticsEvent(
                        SelraTorAnalyticsEvent(
                            "paywall_presentation_failed",
                            mapOf("paywall_id" to paywallId, "error" to (error.message ?: "")),
                        ),
                    )
                    return false
                }

            val placementMgr = dc.placementManager

            // Notify delegate
            delegate?.willPresentPaywall(paywallInfo)
            delegate?.handleSelraTorEvent(SelraTorEvent.PaywallOpen(paywallInfo))

            // Set loading
            handler?.onLoadingStateChange?.invoke(PaywallLoadingState.LOADING)

            // A presenter registered on the placement manager takes precedence, and the WebView
            // fallback is used only when it is null.
            val uiPresenter = placementMgr.paywallPresenter
            _isPaywallPresented = true
            if (uiPresenter != null) {
                handler?.onLoadingStateChange?.invoke(PaywallLoadingState.READY)
                // The completion lambda runs when the presenter finishes. It clears the stored
                // handler, then passes the presenter's result to onPaywallPlacementResult.
                // Success at 113 is reported as soon as invoke returns, without waiting for this
                // callback.
                uiPresenter.invoke(activity, paywallId, params) { result ->
                    // Presentation finished
                    currentPresentationHandler = null
                    onPaywallPlacementResult(paywallInfo, handler, paywallId, result)
                }
            } else {
                // Fallback to WebView activity
                try {
                    // The activity is loaded reflectively, so a missing class throws here and is
                    // caught at 104. The config sends the paywall ID as both id and name, with an
                    // empty components array.
                    val intent = Intent(activity, Class.forName("io.selrator.webview.WebViewPaywallActivity"))
                    intent.putExtra("paywall_config", JSONObject().apply {
                        put("id", paywallId)
                        put("name", paywallId)
                        put("components", JSONArray())
                    }.toString())
                    activity.startActivity(intent)
                    // READY is reported only after startActivity returns without throwing.
                    handler?.onLoadingStateChange?.invoke(PaywallLoadingState.READY)
                } catch (e: Exception) {
                    _isPaywallPresented = false
                    handler?.onLoadingStateChange?.invoke(PaywallLoadingState.FAILED)
                    handler?.onError?.invoke(
                        Exception("Paywall presenter not configured. Include selrator-compose or selrator-webview module."),
                    )
                    return false
                }
            }

            // Both presentation branches reach this point. Notifications go out in order: handler,
            // delegate callbacks, analytics, then the internal event bus.
            handler?.onPresent?.invoke(paywallId)

            // Notify delegate
            delegate?.onPaywallPresented(paywallId)
            delegate?.didPresentPaywall(paywallInfo)
            delegate?.onAnalyticsEvent(
                SelraTorAnalyticsEvent("paywall_presented", mapOf("paywall_id" to paywallId)),
            )

            // Emit internal event
            SelraTorEventBus.emit("paywall_presented", mapOf("paywall_id" to paywallId))
            true
        } catch (e: Exception) {
            _isPaywallPresented = false
            handler?.onLoadingStateChange?.invoke(PaywallLoadingState.FAILED)
            handler?.onError?.invoke(e)
            delegate?.onAnalyticsEvent(
                SelraTorAnalyticsEvent(
                    "paywall_presentation_failed",
                    mapOf("paywall_id" to paywallId, "error" to (e.message ?: "")),
                ),
            )
            false
        }
    }

    /**
     * Resolves a placement to a fully-configured [PaywallConfiguration].
     * Thin wrapper over [PaywallManager.fetchPaywall].
     *
     * @param placementId Paywall or Placement ID
     * @param params Placement parameters (currently unused)
     * @param overrides Overrides applied to the returned configuration
     * @return Fully-configured paywall
     */
    @JvmStatic
    suspend fun getPaywall(
        placementId: String,
        params: Map<String, Any>? = null,
        overrides: PaywallOverrides? = null,
    ): PaywallConfiguration {
        // Unlike presentPaywall, failures here propagate to the caller instead of becoming a false
        // result.
        val dc = requireContainer()
        val paywallManager = dc.paywallManager
        val result = paywallManager.fetchPaywall(placementId)
        // A failed fetch rethrows its own exception. A null success throws "Paywall not found:
        // <placementId>".
        val paywall = result.getOrNull()
            ?: throw (result.exceptionOrNull() ?: Exception("Paywall not found: $placementId"))
        // Remember the resolved paywall
        latestPaywallInfo = PaywallInfo(
            identifier = placementId,
            name = paywall.name,
            presentationSourceType = "getPaywall",
        )
        // Apply overrides if provided
        return if (overrides != null) {
            // copy returns a new configuration with only the overrides replaced. When overrides is
            // null, the fetched paywall is returned unchanged.
            paywall.copy(overrides = overrides)
        } else {
            paywall
        }
    }

    // ----- Direct product purchase (headless) -----
    //
    // For billing-required flows, prefer: SelraTor.purchase(activity, productId)

    /**
     * Executes a direct purchase without an Activity.
     * Resolves [productId] to a store product ID before purchasing.
     * For billing-required flows prefer SelraTor.purchase(activity, productId).
     *
     * @param productId Placement ID or direct store product ID
     * @return PurchaseResult
     */
    @JvmStatic
    suspend fun purchase(productId: String): PurchaseResult {
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(productId) — no Activity context")
        Log.w("SelraTor", "[BD-PURCHASE] ⚠️ Called without Activity. Use SelraTor.purchase(activity, productId) for billing flows.")
        // The resolved ID is captured once and used both for executePurchase and inside the
        // pipeline lambda.
        val resolved = resolveStoreProductId(productId)
        return executePurchase(resolved) { pipeline ->
            pipeline.purchase(resolved)
        }
    }

    /**
     * Executes a direct purchase by product ID.
     * If the identifier matches a custom product, it is purchased via purchase(product).
     * Otherwise the ID is resolved to a store product ID and the purchase is launched from the Activity.
     *
     * @param activity Activity context for billing flow
     * @param productId Custom product key, placement ID, or direct store product ID
     * @return PurchaseResult
     */
    @JvmStatic
    suspend fun purchase(activity: Activity, productId: String): PurchaseResult {
        // Custom products are purchased through purchase(product)
        val customProduct = container?.offeringManager?.customProduct(productId)
        // Custom products are checked before any ID resolution. If the container or offering
        // manager is null, this is null and the normal path runs.
        if (customProduct != null) {
            Log.d("SelraTor", "[BD-PURCHASE] '$productId' is a custom product → purchase(product)")
            return purchase(customProduct)
        }

        val resolved = resolveStoreProductId(productId)
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(activity, productId) — input='$productId' resolved='$resolved'")
        return executePurchase(resolved) { pipeline ->
            if (pipeline is InternalPurchaseController) {
                pipeline.purchase(activity, resolved)
            } else {
                pipeline.purchase(resolved)
            }
        }
    }

    /*
     * The SelraTor singleton fronts purchases, restores and web checkout by handing each call to the
     * DependencyContainer held in `container`. Every entry point reads that field first, and while it
     * is unset the call returns a ConfigurationError, null or its input unchanged. Purchases go
     * through executePurchase, which fires start notifications, runs a caller-supplied lambda against
     * the PurchaseController and may turn a product-not-found failure into a synthesized success under
     * a sandbox key. It then reports the outcome to the delegate and event bus and refreshes
     * subscription status. Restores also record matching custom products, and web checkout calls
     * translate package identifiers before forwarding.
     */
    /**
     * Maps a package identifier from the current offering snapshot to its store product id, e.g.
     * "monthly" whose package has storeProduct.productId "p1" gives "p1". Any miss (no container,
     * no snapshot, no matching package, no store product) returns the input, so a plain store
     * product id passes through unchanged.
     */
    private fun resolveStoreProductId(input: String): String {
        val dc = container ?: return input
        val offer = dc.offeringManager.currentOfferingSnapshot() ?: return input
        val pkg = offer.packages.find { it.identifier == input } ?: return input
        return pkg.storeProduct?.productId ?: input
    }

    // ─── Purchases ────────────────────────────────────────────────────────────

    private suspend fun executePurchase(
        productId: String,
        performPurchase: suspend (PurchaseController) -> PurchaseResult
    ): PurchaseResult {
        val dc = container
            ?: return PurchaseResult.Failed(SelraTorError.ConfigurationError("SelraTor SDK not configured."))
        // Start notifications fire before the purchase runs, so listeners see purchase_started
        // even when the result is later a failure.
        delegate?.onPurchaseStarted(productId)
        delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent("purchase_started", mapOf("product_id" to productId)))
        SelraTorEventBus.emit("purchase_started", mapOf("product_id" to productId))

        // The caller decides which controller call to make; this method only interprets the
        // returned PurchaseResult.
        val result = performPurchase(dc.purchaseController)

        // With a sandbox API key, a product the billing client can't find is simulated as a successful purchase
        val resultOverride = if (
            result is PurchaseResult.Failed &&
            result.error is SelraTorError.ProductNotFoundError &&
            io.selrator.core.isSandboxApiKey(dc.apiKey)
        ) {
            // The same generated id serves as both transaction and original transaction id, so the
            // synthesized purchase looks like a first transaction.
            val orderId = "sandbox_${UUID.randomUUID()}"
            Log.w("SelraTor", "[BD-PURCHASE] 🧪 Sandbox simulator — billing client returned no product for '$productId'; synthesizing successful_purchase from BackendProduct (no real charge).")
            PurchaseResult.Purchased(orderId, productId, orderId)
        } else {
            result
        }

        return when (resultOverride) {
            is PurchaseResult.Purchased -> {
                Log.d("SelraTor", "[BD-PURCHASE] ✅ PURCHASED — productId=${resultOverride.productId}, txId=${resultOverride.transactionId}")
                val info = TransactionInfo(
                    resultOverride.transactionId,
                    resultOverride.productId,
                    null,
                    resultOverride.originalTransactionId
                )
                delegate?.onPurchaseCompleted(resultOverride.productId, info)
                delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent("purchase_completed", mapOf("product_id" to resultOverride.productId)))
                SelraTorEventBus.emit("purchase_completed", mapOf("product_id" to resultOverride.productId))
                // Subscription status is refreshed only after the delegate and bus have been told
                // of the completed purchase; the sandbox record is written after that.
                refreshSubscriptionStatus()
                // In sandbox, record the purchase locally
                if (io.selrator.core.isSandboxApiKey(dc.apiKey)) {
                    recordSandboxPurchase(dc, resultOverride.productId, resultOverride.transactionId)
                }
                resultOverride
            }
            is PurchaseResult.Restored -> {
                Log.d("SelraTor", "[BD-PURCHASE] ↩️ RESTORED — productId=${resultOverride.productId}")
                refreshSubscriptionStatus()
                resultOverride
            }
            is PurchaseResult.Cancelled -> {
                Log.d("SelraTor", "[BD-PURCHASE] 🚫 CANCELLED — productId=$productId")
                delegate?.onPurchaseCancelled(productId)
                SelraTorEventBus.emit("purchase_cancelled", mapOf("product_id" to productId))
                resultOverride
            }
            is PurchaseResult.Pending -> { Log.d("SelraTor", "[BD-PURCHASE] ⏳ PENDING — productId=$productId (Ask-to-Buy / awaiting approval)"); resultOverride }
            is PurchaseResult.Failed -> {
                Log.e("SelraTor", "[BD-PURCHASE] ❌ FAILED — error=${resultOverride.error}")
                delegate?.onPurchaseFailed(productId, resultOverride.error)
                // The bus payload carries the error's message under "error" next to the requested
                // product id, not the resolved one.
                SelraTorEventBus.emit("purchase_failed", mapOf("product_id" to productId, "error" to resultOverride.error.message))
                resultOverride
            }
        }
    }

    /** Restore previous purchases. */
    @JvmStatic suspend fun restorePurchases(): RestoreResult {
        val dc = container
            ?: return RestoreResult.Failed(SelraTorError.ConfigurationError("SelraTor SDK not configured."))
        val result = dc.purchaseController.restorePurchases()
        if (result is RestoreResult.Restored) {
            // Only restored items whose productId names a custom product in the offering manager
            // are recorded, as "restore" transactions; an original transaction id of null falls
            // back to the item's own transaction id.
            result.items.forEach { item ->
                val product = dc.offeringManager.customProduct(item.productId) ?: return@forEach
                recordExternalCustomPurchase(
                    dc, product,
                    transactionId = item.transactionId,
                    transactionType = "restore",
                    originalTransactionId = item.originalTransactionId ?: item.transactionId
                )
            }
        }
        // The delegate hears every restore result, failures included, and entitlements are
        // refreshed whatever the outcome.
        delegate?.onRestoreCompleted(result)
        // Refresh entitlements after restore
        refreshSubscriptionStatus()
        return result
    }

    // ─── Web Checkout ───────────────────────────────────────────────────────

    /** @suppress */
    @JvmStatic val purchaseController: PurchaseController?
        get() = container?.purchaseController

    /**
     * Start a web-based purchase. Kotlin-only.
     *
     * @param productId Product identifier to purchase
     * @param appUserId The user's app user ID
     * @return [Result] containing the checkout result on success, or an error on failure.
     */
    @JvmStatic
    suspend fun purchaseViaWeb(
        context: Context,
        productId: String,
        appUserId: String
    ): Result<App2WebCheckoutResult> = requireContainer().webCheckoutManager.purchaseViaWeb(
        context, resolveStoreProductId(productId), appUserId
    )

    /**
     * Redeem a deferred purchase token.
     *
     * @param token The redemption token
     * @param appUserId The App User ID to link the purchase to
     * @return [Result] containing the redemption result on success, or an error on failure.
     */
    @JvmStatic
    suspend fun redeemPurchase(
        token: String,
        appUserId: String
    ): Result<RedemptionResult> = requireContainer().webCheckoutManager.redeemToken(
        token, appUserId
    )

    /**
     * Redeem a deferred purchase token and notify the delegate.
     * Returns a [RedemptionOutcome].
     */
    @JvmStatic
    suspend fun redeemAndNotify(
        token: String,
        appUserId: String,
        delegate: SelraTorDelegate? = null
    ): RedemptionOutcome = requireContainer().webCheckoutManager.redeemAndNotify(
        token, appUserId, delegate = delegate
    )

    /**
     * Handle an incoming deep link.
     *
     * @param uri The incoming deep link URI
     * @return [DeepLinkResult] from the web checkout manager, or null if the SDK is not configured
     */
    @JvmStatic
    fun handleDeepLink(uri: Uri): DeepLinkResult? = container?.webCheckoutManager?.handleDeepLink(uri)

    /*
     * Holds the SDK's process-wide state (the dependency container, the logged-in user id and the
     * analytics groups) and exposes it through static entry points. Customer info is fetched through
     * the container's customer manager in a suspend call. Group, exception and feedback reports are
     * launched on a background supervisor scope. Each of those jobs first calls the API client and,
     * only if that succeeds, repeats the report as an analytics event through trackEvent. trackEvent
     * is the only place the consent gate applies, so the backend calls run regardless of consent but
     * their analytics events do not.
     */
    // ──────────────────────────────────────────────────
    // Customer info
    // ──────────────────────────────────────────────────

    /**
     * Fetches the latest [CustomerInfo] for the currently logged-in user.
     *
     * If no user is logged in, returns a failure.
     *
     * @param forceRefresh If `true`, bypasses the cache and fetches from
     *   the backend. Default is `false` (uses cache if available).
     * @return [Result] containing the [CustomerInfo] on success.
     */
    @JvmStatic
    suspend fun getCustomerInfo(forceRefresh: Boolean = false): Result<CustomerInfo> {
        // requireContainer runs before the user check, so whatever it does for a missing container
        // happens before the no-user failure can be returned.
        val dc = requireContainer()
        // A missing user is reported as a failed Result rather than thrown, so callers must
        // inspect the Result.
        val userId = currentUserId
            ?: return Result.failure(IllegalStateException("No user logged in. Call logIn() first."))
        // forceRefresh true maps to FETCH_CURRENT; the default false maps to CACHED_OR_FETCHED.
        val policy = if (forceRefresh) CacheFetchPolicy.FETCH_CURRENT else CacheFetchPolicy.CACHED_OR_FETCHED
        return dc.customerManager.fetch(userId = userId, fetchPolicy = policy)
    }

    // ──────────────────────────────────────────────────
    // Analytics
    // ──────────────────────────────────────────────────

    /**
     * Tracks a custom analytics event.
     *
     * The event includes current groups and the release name (if configured).
     *
     * No-op if consent has not been granted.
     *
     * @param name The event name (e.g., "button_clicked").
     * @param properties Optional key-value pairs associated with the event.
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(name: String, properties: Map<String, Any?> = emptyMap()) {
        // Consent gate: drop events client-side
        if (!ConsentManager.hasConsent) {
            Log.w("SelraTor", "Blocked trackEvent — consent not given")
            // Blocked events are dropped, not queued, so nothing is sent later if consent is
            // granted afterwards.
            return
        }
        // Copying leaves the caller's map untouched; any caller keys named $group_N, $groups or
        // $release are overwritten below.
        val mergedProperties = properties.toMutableMap()

        // Snapshot the group types; only the first five get an indexed key
        val groupTypes = Collections.list(currentGroups.keys())
        // Indexes follow ConcurrentHashMap iteration order, not insertion order. For example, with
        // seven groups only the first five iterated get $group_0 to $group_4, while $groups below
        // still carries all seven.
        groupTypes.forEachIndexed { index, type ->
            if (index < 5) {
                // The ?.let skips an index whose entry is no longer present when it is read.
                currentGroups[type]?.let { key -> mergedProperties["\$group_$index"] = key }
            }
        }
        if (groupTypes.isNotEmpty()) {
            // toMap takes a separate copy, so a later group call cannot change an event that has
            // already been built.
            mergedProperties["\$groups"] = currentGroups.toMap()
        }

        // Inject release name if configured
        getReleaseName()?.let { mergedProperties["\$release"] = it }

        // Create the event (used for the analytics module and delegate)
        val event = SelraTorAnalyticsEvent(name = name, properties = mergedProperties)

        // Forward to the analytics module, if present
        findAnalyticsModule()?.track(event)

        // Notify delegate
        delegate?.onAnalyticsEvent(event)
    }

    // ──────────────────────────────────────────────────
    // Group analytics
    // ──────────────────────────────────────────────────

    /**
     * Sets or updates an analytics group for the current user.
     *
     * Groups allow you to track events at the company/team level alongside
     * individual users. Group data is included in all subsequent analytics
     * events until the group is changed.
     *
     * This method performs two tasks:
     * 1. Updates the local group tracking (included in all future trackEvent calls)
     * 2. Sends a $groupidentify event to associate properties with the group
     *
     * @param groupType The type of group (e.g., "company", "team")
     * @param groupKey The unique identifier for the group
     * @param groupProperties Optional properties to associate with the group
     *
     * Example:
     * ```kotlin
     * SelraTor.group(
     *     groupType = "company",
     *     groupKey = "acme_inc",
     *     groupProperties = mapOf(
     *         "name" to "Acme Inc",
     *         "industry" to "Technology",
     *         "employee_count" to 500
     *     )
     * )
     * ```
     */
    @JvmStatic
    @JvmOverloads
    fun group(groupType: String, groupKey: String, groupProperties: Map<String, Any?>? = null) {
        // Update local group tracking
        currentGroups[groupType] = groupKey

        // The group is recorded locally even without a container, so later events still carry it;
        // only the backend report is skipped.
        val dc = container ?: return
        // This runs on Dispatchers.IO under a SupervisorJob, so a failure does not cancel other
        // SDK jobs, and group returns before the request completes.
        sdkScope.launch {
            // Track group on backend via API client
            try {
                dc.apiClient.trackGroup(groupType, groupKey, groupProperties)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to track group: ${e.message}")
                // Returning here means a failed backend call never produces the $groupidentify
                // event.
                return@launch
            }

            // Send $groupidentify event to associate properties with this group
            try {
                val identifyProps = mutableMapOf<String, Any?>(
                    "\$group_type" to groupType,
                    "\$group_key" to groupKey
                )
                // The properties are nested as one value rather than merged, so their keys cannot
                // clash with $group_type or $group_key.
                groupProperties?.let { identifyProps["\$group_properties"] = it }

                // This passes through the consent gate, so without consent only the backend call
                // above takes effect. The event also carries the current groups, including the one
                // just set.
                trackEvent("\$groupidentify", identifyProps)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to track group: ${e.message}")
            }
        }
    }

    // ──────────────────────────────────────────────────
    // Error reporting
    // ──────────────────────────────────────────────────

    /**
     * Captures an exception/error and sends it to SelraTor for tracking.
     *
     * The error is sent to the backend and also tracked as a $exception
     * analytics event.
     *
     * The backend report works independently of consent.
     *
     * @param error The exception or error to capture
     * @param properties Optional additional metadata to attach to the error report
     *
     * Example:
     * ```kotlin
     * try {
     *     // some code that might throw
     * } catch (e: Exception) {
     *     SelraTor.captureException(
     *         error = e,
     *         properties = mapOf(
     *             "user_action" to "button_click",
     *             "screen" to "checkout"
     *         )
     *     )
     * }
     * ```
     */
    @JvmStatic
    @JvmOverloads
    fun captureException(error: Throwable, properties: Map<String, Any?>? = null) {
        // The error details are read on the caller's thread, so the job below works from plain
        // strings rather than the Throwable.
        val errorName = error.javaClass.simpleName
        // A null message becomes an empty string, both for the backend report and for
        // $exception_message.
        val errorMessage = error.message ?: ""
        val stackTrace = error.stackTrace.map { it.toString() }
        // The release name is read once and passed to the API client; trackEvent reads it again
        // for the event's $release.
        val release = getReleaseName()

        // Without a container the exception is dropped and nothing is kept for later.
        val dc = container ?: return
        sdkScope.launch {
            // Send exception with full stack trace via API client
            try {
                dc.apiClient.captureException(errorName, errorMessage, stackTrace, properties, release)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture exception: ${e.message}")
                // A failed backend report means no $exception event is tracked either.
                return@launch
            }

            // Also track as a $exception analytics event
            try {
                // Copying leaves the caller's map untouched; caller keys named $exception_message
                // or $exception_type are overwritten by the two lines below.
                val eventProps = properties?.toMutableMap() ?: mutableMapOf()
                eventProps["\$exception_message"] = errorMessage
                eventProps["\$exception_type"] = errorName

                // This is subject to the consent gate, unlike the backend call above.
                trackEvent("\$exception", eventProps)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture exception: ${e.message}")
            }
        }
    }

    // ──────────────────────────────────────────────────
    // Feedback
    // ──────────────────────────────────────────────────

    /**
     * Captures user feedback and sends it to SelraTor.
     *
     * This method sends feedback to the feedback endpoint AND tracks
     * it as an analytics event.
     *
     * The backend report works independently of consent.
     *
     * @param email User's email address
     * @param category Feedback category
     * @param message The feedback message
     * @param metadata Optional additional context (e.g., screen_name, error_details)
     *
     * Example:
     * ```kotlin
     * SelraTor.captureFeedback(
     *     email = "user@example.com",
     *     category = "bug",
     *     message = "App crashes when logging in",
     *     metadata = mapOf(
     *         "screen_name" to "LoginActivity",
     *         "app_version" to "1.2.3"
     *     )
     * )
     * ```
     */
    @JvmStatic
    @JvmOverloads
    fun captureFeedback(
        email: String,
        category: String,
        message: String,
        metadata: Map<String, Any?>? = null
    ) {
        // Without a container the feedback is dropped and nothing is kept for later.
        val dc = container ?: return
        sdkScope.launch {
            // Send feedback to the feedback endpoint via API client
            try {
                dc.apiClient.captureFeedback(email, category, message, metadata)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture feedback: ${e.message}")
                // A failed backend call means no $feedback_submitted event is tracked.
                return@launch
            }

            // Also track as $feedback_submitted analytics event
            try {
                val eventProps = metadata?.toMutableMap() ?: mutableMapOf()
                // email, category and message are written after the metadata, so they replace any
                // metadata keys with the same names, and the email becomes an analytics property.
                eventProps["email"] = email
                eventProps["category"] = category
                eventProps["message"] = message

                // This is subject to the consent gate, so without consent only the feedback
                // endpoint receives the report.
                trackEvent("\$feedback_submitted", eventProps)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture feedback: ${e.message}")
            }
        }
    }

    /**
     * Requests the SelraTor feedback widget by emitting an event on the SDK event bus.
     *
     * No-op if the SDK has not been set up.
     *
     * @param options Optional configuration for the feedback widget
     */
    @JvmStatic
    @JvmOverloads
    fun presentFeedbackWidget(options: Map<String, Any?>? = null) {
        // With no container nothing is emitted. A null options value is sent as an empty map, so
        // observers always receive a map.
        val dc = container ?: return
        // Emit event that the feedback UI layer can observe
        dc.eventBus.emit("present_feedback_widget", (options ?: emptyMap<String, Any?>()).filterValues { it != null }.mapValues { it.value!! })
    }

    /*
     * Acts as the single entry point for identity changes, analytics forwarding, LLM tracing and
     * prompt fetches, all of which go through a container that stays null until configured. logIn and
     * logOut change the same identity in the same order: PaywallManager's cache and user, then the
     * analytics module, then customer data, then the purchase adapter. The customer info state flow
     * only holds the result of a successful fetch and is cleared on logout. Fire-and-forget work runs
     * on an SDK-owned IO scope, so callers never wait for it and its failures are only logged.
     */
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
            .fetchIdentified(userId = appUserId)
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

    /*
     * Exposes a process-wide singleton that holds an optional dependency container and the current
     * user id, and routes public calls to the container's paywall and customer managers. Switching
     * users clears both managers' caches, records the new id, force-fetches that user's customer info
     * into a state flow and starts a poller for that id. Every identifier setter must first pass a
     * consent gate.
     */
    // Public API

    @JvmStatic
    suspend fun switchUser(to: String): Result<CustomerInfo> {
        // Invalidate caches for the previous user
        container?.paywallManager?.clearCache()
        container?.customerManager?.clearCache()
        currentUserId = null

        // Assigned before the fetch, so appUserId and isAnonymous report the new user even if the
        // fetch fails.
        currentUserId = to
        container?.paywallManager?.setCurrentUserId(to)
        val result = requireContainer().customerManager.fetch(to, CacheFetchPolicy.FETCH_CURRENT)
        // On failure the flow keeps the value it already held, and the failure is still returned
        // to the caller.
        result.getOrNull()?.let { _customerInfo.value = it }
        // Runs whatever the fetch outcome.
        startJourneyPoller(to)
        return result
    }

    @JvmStatic
    fun canMakePayments(): Boolean {
        // Without a container the answer is false and the package manager is never asked.
        val ctx = container?.context ?: return false
        return ctx.packageManager.hasSystemFeature("com.android.vending.billing.IN_APP_BILLING")
    }

    // App User ID

    @JvmStatic
    fun isAnonymous(): Boolean {
        // A null id counts as anonymous; otherwise only the two prefixes do, e.g.
        // "$RCAnonymousID:abc" gives true and "user42" gives false.
        val id = currentUserId ?: return true
        return id.startsWith(ANON_PREFIX) || id.startsWith("\$RCAnonymousID:")
    }

    @get:JvmStatic
    val appUserId: String?
        get() = currentUserId

    // System Integration IDs — consent required

    private fun requireConsentResult(operation: String): Result<Unit> {
        if (!ConsentManager.hasConsent) {
            Log.w("SelraTor", "Blocked $operation — consent not given")
            return Result.failure(
                IllegalStateException("Consent required before $operation.")
            )
        }
        return Result.success(Unit)
    }

    @JvmStatic
    suspend fun setCustomerEmail(email: String): Result<Unit> {
        // getOrElse returns the consent failure early, so the manager is never called without
        // consent; the other setters follow the same order.
        requireConsentResult("setCustomerEmail").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setEmail(email)
    }

    @JvmStatic
    suspend fun setCustomerPhoneNumber(phone: String): Result<Unit> {
        requireConsentResult("setCustomerPhoneNumber").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setPhoneNumber(phone)
    }

    @JvmStatic
    suspend fun setCustomerDisplayName(name: String): Result<Unit> {
        requireConsentResult("setCustomerDisplayName").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setDisplayName(name)
    }

    @JvmStatic
    suspend fun setAdjustId(adjustId: String): Result<Unit> {
        requireConsentResult("setAdjustId").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAdjustId(adjustId)
    }

    @JvmStatic
    suspend fun setAppsflyerId(appsflyerId: String): Result<Unit> {
        requireConsentResult("setAppsflyerId").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAppsflyerId(appsflyerId)
    }

    @JvmStatic
    suspend fun setFirebaseAppInstanceId(id: String): Result<Unit> {
        requireConsentResult("setFirebaseAppInstanceId").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setFirebaseAppInstanceId(id)
    }

    @JvmStatic
    suspend fun setDeviceIdentifiers(identifiers: DeviceIdentifiers): Result<Unit> {
        requireConsentResult("setDeviceIdentifiers").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setDeviceIdentifiers(identifiers)
    }

    /**
     * Set the Android push notification device token.
     */
    @JvmStatic
    suspend fun setDeviceToken(token: String): Result<Unit> {
        return requireConsentResult("setDeviceToken").fold(
            onSuccess = { requireContainer().customerManager.setDeviceToken(token) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the media source attribution.
     */
    @JvmStatic
    suspend fun setMediaSource(source: String): Result<Unit> {
        return requireConsentResult("setMediaSource").fold(
            onSuccess = { requireContainer().customerManager.setMediaSource(source) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the campaign attribution.
     */
    @JvmStatic
    suspend fun setCampaign(campaign: String): Result<Unit> {
        return requireConsentResult("setCampaign").fold(
            onSuccess = { requireContainer().customerManager.setCampaign(campaign) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the ad group attribution.
     */
    @JvmStatic
    suspend fun setAdGroup(adGroup: String): Result<Unit> {
        return requireConsentResult("setAdGroup").fold(
            onSuccess = { requireContainer().customerManager.setAdGroup(adGroup) },
            onFailure = { Result.failure(it) },
        )
    }

    /**
     * Set the creative attribution.
     */
    @JvmStatic
    suspend fun setCreative(creative: String): Result<Unit> {
        return requireConsentResult("setCreative").fold(
            onSuccess = { requireContainer().customerManager.setCreative(creative) },
            onFailure = { Result.failure(it) },
        )
    }

    // ----- Product Queries -----

    /**
     * Fetch store products for the given product IDs.
     * Returns a map keyed by product ID.
     */
    @JvmStatic
    suspend fun getProducts(productIds: List<String>, type: ProductType): Map<String, StoreProduct> {
        val purchaseManager = requireContainer().purchaseManager
        val products = purchaseManager.fetchStoreProducts(productIds, type)
        return products.associateBy { it.productId }
    }

    // ----- Proxy URL -----

    /**
     * Set an optional proxy URL for all API calls.
     * Set to null to clear it.
     */
    @JvmStatic
    fun setProxyURL(url: String?) {
        SelraTorConfig.proxyURL = url
    }

    /**
     * Get the current proxy URL, or null if not set.
     */
    @JvmStatic
    fun getProxyURL(): String? = SelraTorConfig.proxyURL

    // ----- Device Identifiers -----

    /**
     * Collect the device identifiers.
     *
     * @return A [DeviceIdentifiers] instance.
     * @throws IllegalStateException if the SDK has not been configured yet.
     */
    @JvmStatic
    suspend fun collectDeviceIdentifiers(): DeviceIdentifiers {
        val ctx = container?.context
            ?: throw IllegalStateException("SelraTor SDK not configured.")
        return DeviceIdentifierManager.collect(ctx)
    }

    // =========================================================================
    // MARK: - Placement Registration
    // =========================================================================

    /**
     * Register interest in a placement and receive the result via a callback.
     */
    @JvmStatic
    suspend fun register(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        handler: (PlacementResult) -> Unit,
    ) {
        val dc = container
        if (dc == null) {
            handler(PlacementResult.Error(Exception("SelraTor SDK not configured.")))
            return
        }
        dc.placementManager.register(placementId, activity, params, handler)
    }

    /**
     * Register a feature-gated placement. Only logs a warning if the SDK
     * is not configured.
     */
    @JvmStatic
    suspend fun registerFeature(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        onFeatureUnlocked: () -> Unit,
    ) {
        val dc = container
        if (dc == null) {
            SelraTorLogger.w(
                "Placement",
                "registerFeature('$placementId') \u2014 SelraTor SDK not configured.",
            )
            return
        }
        dc.placementManager.registerFeature(placementId, activity, params, onFeatureUnlocked)
    }

    /**
     * Register interest in a placement and receive loading state updates via a
     * [PaywallPresentationHandler].
     */
    @JvmStatic
    suspend fun register(
        placementId: String,
        activity: Activity,
        params: Map<String, Any?>? = null,
        presentationHandler: PaywallPresentationHandler,
    ) {
        presentationHandler.onLoadingStateChange?.invoke(PaywallLoadingState.LOADING)

        register(placementId, activity, params) { result ->
            onRegisterPlacementResult(presentationHandler, placementId, result)
        }
    }

    /**
     * Check synchronously whether the user has feature access for a placement.
     * Returns true if entitled or if the SDK is not yet configured.
     */
    @JvmStatic
    fun hasAccessForPlacement(placementId: String): Boolean {
        val dc = container ?: return true
        return dc.placementManager?.hasAccess(placementId) ?: true
    }

    // ----- Product Selection State -----

    /**
     * Get the selected product index for a paywall element.
     * Convenience wrapper using the canonical `"element:<id>.selectedIndex"` key
     * format. For custom key formats, use [ProductSelectionBridge].
     */
    @JvmStatic
    fun getSelectedProductIndex(componentId: String): Int? {
        val key = "element:${componentId}.selectedIndex"
        return ProductSelectionBridge.getState(key)
    }

    /**
     * Set the selected product index for a paywall element.
     */
    @JvmStatic
    fun setSelectedProductIndex(componentId: String, index: Int) {
        val key = "element:${componentId}.selectedIndex"
        ProductSelectionBridge.setState(key, index)
    }

    /**
     * Subscribe to selection changes for a paywall element.
     */
    @JvmStatic
    fun onProductSelectionChange(componentId: String, callback: (Int) -> Unit): () -> Unit {
        val key = "element:${componentId}.selectedIndex"
        return ProductSelectionBridge.subscribe(key) { value ->
            onProductSelection(callback, value)
        }
    }

    // ----- Purchase Sync -----

    /**
     * Synchronize all active purchases with the SelraTor backend.
     */
    @JvmStatic
    suspend fun syncPurchases(): Int {
        return container?.purchaseManager?.syncPurchases() ?: 0
    }

    /**
     * 设置 obfuscatedProfileId，空白 ID 视为 null。
     */
    @JvmStatic
    fun setObfuscatedProfileId(profileId: String?) {
        container?.purchaseManager?.obfuscatedProfileId = profileId?.takeIf { it.isNotBlank() }
    }

    /**
     * Gets the currently configured SDK configuration.
     *
     * @return The SelraTorConfig if SDK is configured, null otherwise
     */
    @JvmStatic
    fun getConfig(): SelraTorConfig? = container?.config

    /**
     * Gets the config from the dependency container (internal use).
     *
     * @return The SelraTorConfig if SDK is configured, null otherwise
     */
    internal fun getConfigInternal(): SelraTorConfig? = container?.config

    // ==================== Consent 管理 ====================

    /**
     * 设置所在地区是否要求用户同意。
     */
    @JvmStatic
    fun setConsentRequired(required: Boolean) {
        ConsentManager.consentRequired = required
    }

    /**
     * 设置用户是否已同意。
     */
    @JvmStatic
    fun setConsentGiven(given: Boolean) {
        ConsentManager.consentGiven = given
    }

    /**
     * 查询当前用户是否已同意。
     */
    @JvmStatic
    fun hasConsent(): Boolean = ConsentManager.hasConsent

    // ==================== Cache ====================

    @JvmStatic
    fun clearCache() {
        val c = container
        c?.paywallManager?.clearCache()
        c?.customerManager?.clearCache()
        c?.offeringManager?.invalidateCache()
        c?.trialEligibilityManager?.invalidateCache()
        c?.surveyManager?.clearCache()
        c?.webViewPoolManager?.releaseAll()
        c?.cacheManager?.clearAll()
        // 清理 Compose 层元素状态
        try {
            val cls = Class.forName("io.selrator.compose.ui.PaywallStateManager")
            val instance = cls.getField("INSTANCE").get(null)
            cls.getMethod("clearAll").invoke(instance)
        } catch (_: Throwable) { /* compose optional */ }
        // 清理模块缓存
        registeredModules.forEach { it.clearCache() }
        if (c?.config?.enableLogging == true) {
            Log.d("SelraTor", "SelraTor cache cleared (memory + disk + module caches + element state)")
        }
    }

    // ==================== Internal Container Access (bridge) ====================

    /**
     * Gets the cache manager, or null if not configured.
     */
    @JvmStatic
    fun getCacheManager(): CacheManagerInterface? {
        return container?.cacheManager
    }

    /**
     * Returns the SelraTor SDK singleton instance.
     * Throws if SDK has not been configured.
     */
    @JvmStatic
    fun getInstance(): SelraTor {
        if (!isConfigured) throw IllegalStateException("SelraTor SDK not configured. Call configure() first.")
        return this
    }

    // ==================== User Access Check ====================

    /**
     * 主动检查用户是否可访问应用。
     *
     * 如果用户被限制（restricted），自动触发 [AccessRestrictionListener]。
     *
     * @param appUserId 用户 ID，为空时使用当前登录用户
     * @return 访问检查结果
     */
    @JvmStatic
    suspend fun checkUserAccess(
        appUserId: String? = null,
    ): Result<AccessCheckResponse> {
        val uid = appUserId ?: currentUserId
            ?: return Result.success(AccessCheckResponse(accessAllowed = true, message = "No user ID — defaulting to allow"))

        val c = container
            ?: return Result.success(AccessCheckResponse(accessAllowed = true, message = "SDK not configured — defaulting to allow"))

        try {
            val api = c.apiClient
            val response = api.checkUserAccess(null, uid)

            val bizData = response.getOrNull()
            if (bizData == null) {
                return Result.success(AccessCheckResponse(accessAllowed = true, message = "Network error — defaulting to allow"))
            }

            // 业务数据可能包在 "data" 字段中，否则直接使用顶层数据
            val dataMap = bizData["data"] as? Map<*, *> ?: bizData
            val accessAllowed = (dataMap["access_allowed"] as? Boolean) ?: true
            val restrictionMap = dataMap["restriction"] as? Map<*, *>

            val result = if (restrictionMap != null && !accessAllowed) {
                val reason = restrictionMap["reason"] as? String ?: "unknown"
                val since = restrictionMap["since"] as? String ?: ""
                val message = restrictionMap["message"] as? String ?: "Access restricted"

                val restriction = RestrictionDetails(
                    reason = reason,
                    since = since,
                    message = message,
                )
                AccessCheckResponse(
                    accessAllowed = false,
                    restriction = restriction,
                    message = restriction.message,
                )
            } else {
                AccessCheckResponse(
                    accessAllowed = true,
                    message = bizData["message"] as? String,
                )
            }

            // 如果用户被限制，通知监听器
            if (!result.accessAllowed) {
                val listener = accessRestrictionListener
                if (listener != null) {
                    listener.onAccessRestricted(
                        reason = result.restriction?.reason,
                        message = result.restriction?.message ?: "Access restricted",
                    )
                }
                delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent(
                    name = "user_access_restricted",
                    properties = mapOf(
                        "reason" to (result.restriction?.reason ?: "unknown"),
                        "app_user_id" to uid,
                    )
                ))
            }

            return Result.success(result)
        } catch (e: Exception) {
            if (c.config.enableLogging) {
                Log.w("SelraTor", "checkUserAccess failed, defaulting to allow: ${e.message}")
            }
            return Result.success(AccessCheckResponse(accessAllowed = true, message = "Error — defaulting to allow"))
        }
    }

    /**
     * 回调模式的 checkUserAccess。
     *
     * @param appUserId 用户 ID，为空时使用当前登录用户
     * @param callback 回调函数，接收 AccessCheckResponse。
     *        response.accessAllowed == false → 用户被限制。
     */
    @JvmStatic
    fun checkUserAccess(
        appUserId: String? = null,
        callback: (AccessCheckResponse) -> Unit,
    ) {
        sdkScope.launch {
            val result = checkUserAccess(appUserId)
            val checkResponse = result.getOrNull() ?: AccessCheckResponse(accessAllowed = true, message = "Error — defaulting to allow")
            withContext(Dispatchers.Main) { notifyAccessCheck(callback, checkResponse) }
        }
    }

    /**
     * 一站式初始化：登录 + 检查访问状态。
     *
     * ```kotlin
     * val (customer, access) = SelraTor.initializeWithUser("user-id-123")
     * if (!access.accessAllowed) {
     *     // 用户被限制
     * }
     * ```
     *
     * @param appUserId 用户 ID
     * @return (LogInResult, AccessCheckResponse) 元组
     */
    @JvmStatic
    suspend fun initializeWithUser(appUserId: String): Pair<Result<LogInResult>, AccessCheckResponse> {
        // 1. 登录
        val customerResult = logIn(appUserId)
        // 2. 检查访问状态
        val accessResult = checkUserAccess(appUserId)
        val accessResponse = accessResult.getOrNull() ?: AccessCheckResponse(accessAllowed = true, message = "Error — defaulting to allow")

        // 如果用户被限制，记录日志
        if (!accessResponse.accessAllowed) {
            val config = container?.config
            if (config?.enableLogging == true) {
                Log.w("SelraTor", "User $appUserId is restricted: ${accessResponse.restriction?.reason}")
            }
        }

        return Pair(customerResult, accessResponse)
    }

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
    private const val PREFS_NAME = "selrator_sdk"
    private const val KEY_SUBSCRIPTION_STATUS = "last_subscription_status"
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
            customerId = userId,
            listener = object : JourneyActionPoller.Listener {
                override fun onActionReceived(actionId: String, actionType: String, config: Map<String, Any?>) {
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
        actionId: String, actionType: String, config: Map<String, Any?>
    ) {
        val activity = currentActivity?.get()
        if (activity == null) {
            Log.w(TAG, "Journey action received but no current activity — skipping")
            sdkScope.launch { reportNoActivitySkipped(actionId) }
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
                    presentPaywallAndReport(paywallId, activity, actionId)
                }
            }
            "present_survey" -> {
                val surveyId = config["survey_id"] as? String
                if (surveyId == null) {
                    sdkScope.launch { reportMissingSurveyId(actionId) }
                    return
                }

                sdkScope.launch {
                    emitAndReportPresented(actionId, actionType, surveyId)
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
            val info = customerManager.fetch(userId, CacheFetchPolicy.FETCH_CURRENT, receiptProcessor).getOrNull()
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
                        name = "subscription_status_changed",
                        properties = mapOf("old_status" to oldStatus.name, "new_status" to status.name)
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
            // Resumes are tracked, held weakly so the SDK never keeps a finished activity
            // alive; every resume, including moving between activities, triggers foreground
            // handling.
            override fun onActivityResumed(activity: android.app.Activity) {
                currentActivity = java.lang.ref.WeakReference(activity)
                onAppForegrounded()
            }

            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
            override fun onActivityStarted(activity: android.app.Activity) {}
            override fun onActivityPaused(activity: android.app.Activity) {}
            override fun onActivityStopped(activity: android.app.Activity) {
                // No other activity was resumed since this one, so the app went to the background.
                if (currentActivity?.get() === activity && !activity.isChangingConfigurations) onAppBackgrounded()
            }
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

    /*
     * Exposes a single app-wide entry point for billing, surveys and background receipt syncing, with
     * every call reaching shared services through the nullable `container`. Until `container` is set,
     * most calls quietly do nothing or return a fallback such as null or 0. Backgrounding the app
     * releases preloaded paywall WebViews and queues a network-bound receipt sync through WorkManager.
     * Purchases first resolve the product ID, then hand a lambda to `executePurchase`; that lambda
     * picks a richer call when the controller is an `InternalPurchaseController`.
     */
    // MARK: - Background Lifecycle

    /**
     * Called when the app transitions to background.
     * Releases the WebView pool and schedules a WorkManager job to sync receipts.
     */
    internal fun onAppBackgrounded() {
        // The container, the pool manager and the context are each optional, so any missing link
        // skips only its own step.
        container?.webViewPoolManager?.releaseAll()
        // `== true` treats a missing config the same as logging turned off.
        if (container?.config?.enableLogging == true) {
            Log.d("SelraTor", "App backgrounded — WebView pool released")
        }
        container?.context?.let { scheduleBackgroundSync(it) }
    }

    /**
     * Uses `REPLACE` under one fixed name, so repeated backgrounding cancels any pending sync and
     * keeps only the newest request. The job waits until the device has a connected network.
     */
    private fun scheduleBackgroundSync(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<ReceiptSyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "selrator_receipt_sync",
                    ExistingWorkPolicy.REPLACE,
                    request
                )
        } catch (e: Exception) {
            if (container?.config?.enableLogging == true) {
                Log.w("SelraTor", "Failed to schedule background receipt sync: ${e.message}")
            }
        }
    }

    /**
     * Runs hourly with `KEEP`, so a periodic job already queued under this name stays as it is and
     * this request is dropped. Unlike the one-time sync, its log call also passes the exception so
     * the stack trace is kept.
     */
    private fun schedulePeriodicSync(context: Context) {
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<ReceiptSyncWorker>(
                1, TimeUnit.HOURS
            ).setConstraints(constraints).build()

            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    "selrator_periodic_receipt_sync",
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
        } catch (e: Exception) {
            if (container?.config?.enableLogging == true) {
                Log.w("SelraTor", "Failed to schedule periodic receipt sync: ${e.message}", e)
            }
        }
    }

    // MARK: - Survey Manager Access

    /**
     * The survey presenter, or null if SelraTor hasn't been configured yet.
     */
    @JvmStatic
    val surveyPresenter: SurveyPresenter?
        get() = container?.surveyPresenter

    /**
     * Matches by prefix, plus one exact name. "paywall_shown" and "$identify" match, while
     * "paywall" does not, because the prefix requires the underscore.
     */
    private fun isInternalLifecycleEvent(eventType: String): Boolean =
        eventType.startsWith("$") ||
        eventType.startsWith("paywall_") ||
        eventType.startsWith("purchase_") ||
        eventType.startsWith("survey_") ||
        eventType.startsWith("inapp_message_") ||
        eventType.startsWith("subscription_") ||
        eventType.startsWith("manage_subscriptions_") ||
        eventType.startsWith("request_refund_") ||
        eventType.startsWith("upgrade_subscription_") ||
        eventType.startsWith("downgrade_subscription_") ||
        eventType.startsWith("notification_") ||
        eventType.startsWith("ab_variant_") ||
        eventType.startsWith("virtual_currency_") ||
        eventType.startsWith("journey_") ||
        eventType.startsWith("feature_flags_") ||
        eventType == "present_feedback_widget"

    /**
     * Arm event-triggered surveys for the given customer (falling back to the current user).
     * Returns 0 if SelraTor hasn't been configured yet.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun armEventTriggeredSurveys(
        customerId: String? = null,
        anonymousId: String? = null
    ): Int {
        // If `customerId` is null and `currentUserId` is "u1", surveys are armed for "u1". A
        // missing container or presenter gives 0 rather than null.
        return container?.surveyPresenter?.armEventTriggeredSurveys(
            customerId = customerId ?: currentUserId,
            anonymousId = anonymousId
        ) ?: 0
    }

    /**
     * The survey manager, or null if SelraTor hasn't been configured yet.
     */
    @JvmStatic
    val surveyManager: SurveyManager?
        get() = container?.surveyManager

    /**
     * Open the store's subscription management page, optionally for [subscriptionId].
     * Fires the [SelraTorDelegate.onManageSubscriptionsOpened] callback and a
     * manage_subscriptions_opened event.
     */
    @JvmStatic
    fun showManageSubscriptions(activity: Activity, subscriptionId: String? = null) {
        // The delegate callback, the bus event and the analytics event all fire before the store
        // page opens, and they fire whether or not that page opens.
        delegate?.onManageSubscriptionsOpened()
        SelraTorEventBus.emit(
            "manage_subscriptions_opened",
            mapOf("subscription_id" to (subscriptionId ?: ""))
        )
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                "manage_subscriptions_opened",
                mapOf("subscription_id" to (subscriptionId ?: ""))
            )
        )
        SubscriptionManagementHelper.showManageSubscriptions(activity, subscriptionId = subscriptionId)
    }

    @JvmStatic
    suspend fun purchase(activity: Activity, productId: String, offerToken: String): PurchaseResult {
        // Both the log and the purchase use the resolved ID, not the caller's input.
        val resolvedProductId = resolveStoreProductId(productId)
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(activity, productId, offerToken) — input='$productId' resolved='$resolvedProductId'")
        return executePurchase(resolvedProductId) { controller ->
            if (controller is InternalPurchaseController) {
                controller.purchase(activity, resolvedProductId, offerToken = offerToken)
            } else {
                controller.purchase(resolvedProductId)
            }
        }
    }

    /**
     * Upgrade, downgrade, or crossgrade a subscription using a Google Play purchase token.
     *
     * @param activity The calling activity
     * @param newProductId New SelraTor product ID to purchase
     * @param oldPurchaseToken Google Play purchase token of the existing subscription
     * @param replacementMode GoogleReplacementMode (default IMMEDIATE_WITH_TIME_PRORATION)
     * @return PurchaseResult
     */
    @JvmStatic
    suspend fun upgradeSubscriptionWithToken(
        activity: Activity,
        newProductId: String,
        oldPurchaseToken: String,
        replacementMode: GoogleReplacementMode = GoogleReplacementMode.IMMEDIATE_WITH_TIME_PRORATION
    ): PurchaseResult {
        val resolvedNewProductId = resolveStoreProductId(newProductId)
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.upgradeSubscriptionWithToken — input='$newProductId' resolved='$resolvedNewProductId', mode=$replacementMode")
        // The upgrade goes through the same `executePurchase` path as a normal purchase, keyed by
        // the resolved new product ID.
        return executePurchase(resolvedNewProductId) { controller ->
            if (controller is InternalPurchaseController) {
                controller.purchaseUpgrade(activity, resolvedNewProductId, oldPurchaseToken, replacementMode)
            } else {
                controller.purchase(resolvedNewProductId)
            }
        }
    }

    /*
     * Runs subscription upgrades and downgrades, and purchases of Play products, packages, consumables
     * and custom products, all as suspend calls that return a PurchaseResult. Each entry point first
     * turns its input into a store product id. The upgrade path then finds the active subscription
     * token and hands off to the token-based upgrade. Custom purchases go through a host-supplied
     * controller, and on success they are recorded and the subscription status is refreshed. Lifecycle
     * notices go out on two channels, the delegate callbacks and SelraTorEventBus, and every entry
     * point except the Play purchase overload returns Failed while the container is null.
     */
    // =================================================================
    // Subscription Upgrade & Downgrade
    // =================================================================

    @JvmStatic
    suspend fun upgradeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String? = null,
        replacementMode: GoogleReplacementMode = GoogleReplacementMode.IMMEDIATE_WITH_TIME_PRORATION,
    ): PurchaseResult {
        // Resolve the new and current product ids before logging and purchasing.
        val newProductIdRaw = newProductId
        // A null current id stays null, and the upgrade path then passes that null hint to the
        // token lookup.
        val newProductIdResolved = resolveStoreProductId(newProductId)
        val currentProductIdResolved = currentProductId?.let { resolveStoreProductId(it) }
        Log.d("SelraTor",
            "[BD-PURCHASE] SelraTor.upgradeSubscription — " +
            "newInput='$newProductIdRaw' newResolved='$newProductIdResolved' " +
            "currentHint='${currentProductId ?: "<none>"}' " +
            "currentResolved='${currentProductIdResolved ?: "<none>"}'"
        )
        // The resolved id shadows the parameter, so every event, token lookup and store call below
        // uses the resolved form and never the raw input.
        val newProductId = newProductIdResolved
        val currentProductIdHint = currentProductIdResolved

        // Only DEFERRED counts as a downgrade, so any other mode, including the default
        // IMMEDIATE_WITH_TIME_PRORATION, picks the upgrade names. For example,
        // downgradeSubscription passes DEFERRED and so emits "downgrade_subscription_started".
        val isDowngrade = replacementMode == GoogleReplacementMode.DEFERRED
        val startedEvent = if (isDowngrade) "downgrade_subscription_started" else "upgrade_subscription_started"
        val completedEvent = if (isDowngrade) "downgrade_subscription_completed" else "upgrade_subscription_completed"
        val failedEvent = if (isDowngrade) "downgrade_subscription_failed" else "upgrade_subscription_failed"
        val startedAnalyticsName = if (isDowngrade) "downgrade_subscription_started" else "upgrade_subscription_started"
        val completedAnalyticsName = if (isDowngrade) "downgrade_subscription_completed" else "upgrade_subscription_completed"
        val failedAnalyticsName = if (isDowngrade) "downgrade_subscription_failed" else "upgrade_subscription_failed"

        // The started event is emitted before the configuration and token checks, so each early
        // return below is preceded by a started event and closed by a failed event.
        emitUpgradeSubscriptionStarted(isDowngrade, currentProductIdHint, newProductId, startedEvent, startedAnalyticsName)

        val dc = container
        if (dc == null) {
            val err = SelraTorError.ConfigurationError("SelraTor not configured")
            emitUpgradeSubscriptionFailed(isDowngrade, currentProductIdHint, newProductId, failedEvent, failedAnalyticsName, err)
            return PurchaseResult.Failed(err)
        }

        // The lookup uses the resolved hint, so a caller may pass either form of the current id.
        val token = dc.purchaseManager.findActiveSubscriptionToken(currentProductIdHint)
        // A null token and an empty token are both handled as having no subscription to replace.
        if (token.isNullOrEmpty()) {
            Log.w("SelraTor", "[BD-PURCHASE] upgradeSubscription: no active subscription to upgrade from (hint='$currentProductIdHint')")
            val err = SelraTorError.ConfigurationError("No active subscription found to upgrade from")
            emitUpgradeSubscriptionFailed(isDowngrade, currentProductIdHint, newProductId, failedEvent, failedAnalyticsName, err)
            return PurchaseResult.Failed(err)
        }

        // Only the resolved new id and the found token are passed on, and the replacement mode
        // decides how the store applies the change.
        val result = upgradeSubscriptionWithToken(activity, newProductId, token, replacementMode)

        // Only Purchased emits the completed events and only Failed emits the failed events. Any
        // other result, such as Cancelled, is returned unchanged with no closing event.
        if (result is PurchaseResult.Purchased) {
            // The third argument is always null on this path.
            val txn = TransactionInfo(
                result.transactionId,
                result.productId,
                null,
                result.originalTransactionId,
            )
            // The delegate callback is chosen by isDowngrade, not by the event strings, so both
            // must follow the same replacement mode.
            if (isDowngrade) {
                delegate?.onDowngradeSubscriptionCompleted(currentProductIdHint, newProductId, txn)
            } else {
                delegate?.onUpgradeSubscriptionCompleted(currentProductIdHint, newProductId, txn)
            }
            // A null current hint becomes an empty string in both payloads, so the maps hold no
            // null values.
            SelraTorEventBus.emit(completedEvent, mapOf(
                "current_product_id" to (currentProductIdHint ?: ""),
                "new_product_id" to newProductId,
                "transaction_id" to result.transactionId,
            ))
            delegate?.onAnalyticsEvent(SelraTorAnalyticsEvent(
                name = completedAnalyticsName,
                properties = mapOf(
                    "current_product_id" to (currentProductIdHint ?: ""),
                    "new_product_id" to newProductId,
                    "transaction_id" to result.transactionId,
                ),
            ))
        } else if (result is PurchaseResult.Failed) {
            emitUpgradeSubscriptionFailed(isDowngrade, currentProductIdHint, newProductId, failedEvent, failedAnalyticsName, result.error)
        }

        return result
    }

    /**
     * Forwards to upgradeSubscription with DEFERRED, so every downgrade event name and the
     * downgrade delegate callback come from that path.
     */
    @JvmStatic
    suspend fun downgradeSubscription(
        activity: Activity,
        newProductId: String,
        currentProductId: String? = null,
    ): PurchaseResult = upgradeSubscription(
        activity = activity,
        newProductId = newProductId,
        currentProductId = currentProductId,
        replacementMode = GoogleReplacementMode.DEFERRED,
    )

    // =================================================================
    // Purchases
    // =================================================================

    /**
     * Purchase a consumable product with an explicit quantity.
     *
     * Throws [IllegalArgumentException] when [quantity] is less than 1.
     */
    @JvmStatic
    suspend fun purchaseConsumable(
        activity: Activity,
        productId: String,
        quantity: Int,
    ): PurchaseResult {
        // Quantity 0 or less throws before any store or controller call. For example, a quantity
        // of 0 fails here with "quantity must be >= 1, got 0".
        require(quantity >= 1) { "quantity must be >= 1, got $quantity" }
        return purchase(
            activity,
            PurchaseParams.Builder(productId)
                .quantity(quantity)
                .build(),
        )
    }

    /**
     * When storeProduct is null, or its productId is null, the package identifier is used as the
     * product id.
     */
    @JvmStatic
    suspend fun purchase(
        activity: Activity,
        pkg: Package,
    ): PurchaseResult {
        // Prefer the store product id, fall back to the package identifier.
        val productId = pkg.storeProduct?.productId ?: pkg.identifier
        // Forwards to the single-id purchase overload, so a package purchase carries no offer
        // token, win-back id or quantity.
        Log.d("SelraTor", "[BD-PURCHASE] SelraTor.purchase(activity, package) — productId='$productId'")
        return purchase(activity, productId)
    }

    @JvmStatic
    suspend fun purchase(
        activity: Activity,
        params: PurchaseParams,
    ): PurchaseResult {
        // The id is resolved once, and both controller branches below receive the same resolved
        // id.
        val resolved = resolveStoreProductId(params.productId)
        Log.d(
            "SelraTor",
            "[BD-PURCHASE] SelraTor.purchase(activity, params) — input='${params.productId}' resolved='$resolved'",
        )

        // Pass a non-blank obfuscated profile ID on to the purchase manager.
        container?.let { dc ->
            if (!params.obfuscatedProfileId.isNullOrBlank()) {
                // This is set only when configured and the value is non-blank. A null or blank
                // value leaves whatever the purchase manager already holds, because this call
                // never clears it.
                dc.purchaseManager.obfuscatedProfileId = params.obfuscatedProfileId
            }
        }

        // Only InternalPurchaseController receives the activity, offer token, win-back id and
        // quantity. A host controller gets just the resolved id.
        return executePurchase(resolved) { controller ->
            if (controller is InternalPurchaseController) {
                controller.purchase(
                    activity = activity,
                    productId = resolved,
                    offerToken = params.offerToken,
                    preferredOfferId = params.winBackOfferId,
                    quantity = params.quantity,
                )
            } else {
                controller.purchase(resolved)
            }
        }
    }

    /**
     * Purchase a custom (non-Google-Play) product through a host-supplied [PurchaseController].
     *
     * The host's controller handles the payment; on success the SDK records the purchase,
     * emits the standard lifecycle events, and refreshes subscription status.
     *
     * This overload requires that a host-supplied [PurchaseController] was configured; the
     * default [InternalPurchaseController] only handles Play Billing SKUs and is treated as
     * a configuration error for custom-product purchases.
     */
    @JvmStatic
    suspend fun purchase(product: CustomProduct): PurchaseResult {
        // With no container the call returns at once, before any delegate call or event.
        val dc = container ?: run {
            return PurchaseResult.Failed(
                SelraTorError.ConfigurationError("SelraTor SDK is not configured — call SelraTor.configure(...) first"),
            )
        }
        // A missing controller returns the same configuration error as a missing container.
        val controller = dc.purchaseController ?: run {
            return PurchaseResult.Failed(
                SelraTorError.ConfigurationError("SelraTor SDK is not configured — call SelraTor.configure(...) first"),
            )
        }

        // The default controller is refused before any started event, so a rejected call emits
        // nothing.
        if (controller is InternalPurchaseController) {
            return PurchaseResult.Failed(
                SelraTorError.ConfigurationError(
                    "purchase(custom:) requires a host-supplied PurchaseController — the default InternalPurchaseController only handles Play Billing SKUs",
                ),
            )
        }

        Log.d(
            "SelraTor",
            "[BD-PURCHASE] SelraTor.purchase(custom) — providerProductId='${product.providerProductId}' provider='${product.provider}'",
        )

        // Delegate calls and events use product.id, while the controller below is given
        // providerProductId, so the two ids may differ.
        delegate?.onPurchaseStarted(product.id)
        SelraTorEventBus.emit("purchase_started", mapOf("product_id" to product.id))

        val result = controller.purchase(product.providerProductId)

        when (result) {
            is PurchaseResult.Purchased -> {
                // The purchase is recorded before the completion callbacks. Only the transaction
                // id is passed, so both optional parameters keep their defaults.
                recordExternalCustomPurchase(dc, product, result.transactionId)
                val transaction = TransactionInfo(
                    result.transactionId,
                    product.id,
                    null,
                    result.originalTransactionId,
                )
                delegate?.onPurchaseCompleted(product.id, transaction)
                delegate?.onAnalyticsEvent(
                    SelraTorAnalyticsEvent(
                        name = "purchase_completed",
                        properties = mapOf("product_id" to product.id),
                    ),
                )
                SelraTorEventBus.emit("purchase_completed", mapOf("product_id" to product.id))
                // The status refresh is awaited, so the caller gets the result only after the
                // refresh call has returned.
                refreshSubscriptionStatus()
            }
            is PurchaseResult.Cancelled -> {
                delegate?.onPurchaseCancelled(product.id)
                SelraTorEventBus.emit("purchase_cancelled", mapOf("product_id" to product.id))
            }
            is PurchaseResult.Failed -> {
                // The failed payload carries the error message next to the product id, and the
                // same error reaches the delegate.
                delegate?.onPurchaseFailed(product.id, result.error)
                SelraTorEventBus.emit(
                    "purchase_failed",
                    mapOf("product_id" to product.id, "error" to result.error.message),
                )
            }
            // Other results are returned to the caller as they are.
            else -> { }
        }
        // The result is returned whatever its kind, after the matching events have been emitted.
        return result
    }

    /*
     * Holds the SDK's process-wide state in one singleton: the dependency container, a weak reference
     * to the current Activity, the resolved user id, an IO coroutine scope and the paywall and
     * customer-info state. Most entry points read the container first and quietly return when it is
     * absent, so calls made before setup do nothing. Background work such as preloading runs on the
     * shared supervisor scope, so it outlives the caller. Dismissing a paywall clears the presented
     * flag, fires the stored handler's onDismiss once and then drops the handler.
     */
    /**
     * Records a purchase of a custom product with the backend.
     *
     * Skipped when no app user id is resolved. Failures are logged and never propagate.
     */
    private suspend fun recordExternalCustomPurchase(
        dc: DependencyContainer,
        product: CustomProduct,
        transactionId: String?,
        transactionType: String = "initial_purchase",
        originalTransactionId: String? = null,
    ) {
        // Read once into a local, so the blank check and the value written into the body are the
        // same snapshot even if the field changes meanwhile.
        val userId = currentUserId
        if (userId.isNullOrBlank()) {
            Log.w("SelraTor", "[BD-EXTERNAL] Skipping record \u2014 app user id unresolved")
            return
        }
        try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
            // XXX pattern writes the offset as, for example, "+02:00", or "Z" when the offset is
            // zero.
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date())
            val body = JSONObject().apply {
                put("user_id", userId)
                // Generate a local id when the provider gave none.
                put("transaction_id", transactionId ?: "ext_${UUID.randomUUID()}")
                put("product_id", product.id)
                put("provider", product.provider)
                put("provider_product_id", product.providerProductId)
                put("purchase_date", iso)
                put("store", "external")
                put("price", product.price)
                put("currency", product.currency)
                put("transaction_type", transactionType)
                // The key is left out entirely rather than sent as a JSON null when there is no
                // original transaction.
                if (originalTransactionId != null) {
                    put("original_transaction_id", originalTransactionId)
                }
            }
            // The response is not inspected; only a thrown exception counts as a failure here.
            dc.apiClient.postWithHeaders(
                "${dc.config.functionsUrl}/record-external-purchase",
                body,
                mapOf("X-SelraTor-API-Key" to dc.apiKey),
            )
            Log.i(
                "SelraTor",
                "[BD-EXTERNAL] Recorded custom purchase '${product.id}' (provider=${product.provider})"
            )
        } catch (e: Exception) {
            // Any exception, including one from building the JSON, ends here and is only logged,
            // so the caller's purchase flow continues.
            Log.w("SelraTor", "[BD-EXTERNAL] record-external-purchase failed (not blocking): ${e.message}")
        }
    }

    // --- Public API ---

    /**
     * Purchases the given product id as a sandbox custom product.
     */
    @JvmStatic
    suspend fun purchaseCustom(productId: String): PurchaseResult {
        val resolved = resolveStoreProductId(productId)
        // Everything except the resolved id is a fixed value: zero price, USD and the "sandbox"
        // tag.
        return purchase(CustomProduct(resolved, resolved, "", 0.0, "USD", "sandbox", resolved))
    }

    /**
     * Invalidates the customer info cache and refetches from the backend.
     *
     * Call this after external purchases or when you know the user's
     * entitlements have changed outside of the SDK's purchase flow.
     */
    @JvmStatic
    suspend fun invalidateCustomerInfoCache() {
        // Returns without clearing or fetching when the SDK is not set up or no user id is
        // resolved.
        val dc = container ?: return
        val userId = currentUserId ?: return

        // Clear the cached customer info
        dc.customerManager.clearCache()

        // Refetch customer info
        dc.customerManager.fetch(userId)
            .onSuccess { info -> _customerInfo.value = info }

        Log.d("SelraTor", "Customer info cache invalidated and refetched")
    }

    /**
     * Dismisses the currently presented paywall view, if any.
     *
     * No-op and logs a message if no paywall is currently presented.
     */
    @JvmStatic
    fun dismiss() {
        if (!_isPaywallPresented) {
            Log.d("SelraTor", "dismiss() called but no paywall is presented")
            return
        }

        // Best-effort: finish the current activity if it is the WebView paywall activity.
        val activity = currentActivity?.get()
        if (activity != null) {
            try {
                // Looked up by name, so core compiles without that class; if it is absent,
                // ClassNotFoundException is caught below and only logged.
                val activityClass = Class.forName("io.selrator.webview.WebViewPaywallActivity")
                if (activityClass.isInstance(activity)) {
                    activity.finish()
                }
            } catch (e: Exception) {
                Log.d("SelraTor", "No WebView paywall activity to finish", e)
            }
        }

        // Cleared whether or not an Activity was found and finished.
        _isPaywallPresented = false

        // Emit onDismiss callback immediately.
        val placementId = latestPaywallInfo?.identifier ?: ""
        currentPresentationHandler?.onDismiss?.invoke(placementId)
        // Dropped after the call, so onDismiss fires at most once for this presentation.
        currentPresentationHandler = null

        Log.d("SelraTor", "Paywall dismissed programmatically")
    }

    /**
     * Pre-loads paywall data for the specified placements.
     *
     * Fire-and-forget — failures are logged but do not throw.
     *
     * @param placementNames Placement names to pre-load.
     */
    @JvmStatic
    fun preloadPaywalls(placementNames: List<String>) {
        val dc = container ?: return
        // One coroutine loads the placements in order and the method returns at once; a failure
        // for one placement is logged and the loop moves on to the next.
        sdkScope.launch {
            for (placementId in placementNames) {
                try {
                    dc.paywallManager.fetchPaywall(placementId)
                    Log.d("SelraTor", "Preloaded paywall for placement: $placementId")
                } catch (e: Exception) {
                    Log.w("SelraTor", "Failed to preload paywall for $placementId: ${e.message}")
                }
            }
        }
    }

    /**
     * Pre-loads all available paywalls in the background.
     */
    @JvmStatic
    fun preloadAllPaywalls() {
        sdkScope.launch {
            // A null offerings list ends the coroutine without loading anything.
            val offeringList = offerings ?: return@launch
            for (offering in offeringList) {
                try {
                    // The container is read again on each pass through safe calls, so a null
                    // container skips the fetch without throwing.
                    container?.paywallManager?.fetchPaywall(offering.identifier)
                    Log.d("SelraTor", "Preloaded paywall: ${offering.identifier}")
                } catch (e: Exception) {
                    Log.w("SelraTor", "Failed to preload paywall: ${offering.identifier}", e)
                }
            }
        }
    }

    /**
     * Sets the interface style preference.
     *
     * @param interfaceStyle The preferred interface style, or `null` to use system default.
     */
    @JvmStatic
    fun setInterfaceStyle(interfaceStyle: InterfaceStyle?) {
        // StateFlow skips values equal to the current one, so setting the same style twice
        // notifies collectors only once.
        _interfaceStyleFlow.value = interfaceStyle
        val styleId = interfaceStyle?.name ?: "system"
        Log.d("SelraTor", "Interface style set to: $styleId")
    }

    /*
     * Exposes a static facade for customer attributes and analytics attribution IDs, and hands writes
     * to the customer manager from requireContainer(). Writes are suspend functions that return a
     * Result. Attribute writes notify the delegate only after the manager succeeds. Each attribution
     * setter first passes a consent check labelled with its own method name. Reads come from the
     * cached customer info in the state flow, not from the manager.
     */
    /**
     * Sets custom attributes for the user. Entries with null values are dropped.
     */
    @JvmStatic
    suspend fun setUserAttributes(attributes: Map<String, Any?>): Result<Unit> {
        // Null-valued entries are removed before the non-null assertion, so the assertion cannot
        // fail; {"plan" to "pro", "age" to null} becomes {"plan" to "pro"}.
        val validAttributes = attributes.filterValues { it != null }.mapValues { it.value!! }
        val result = requireContainer().customerManager.setAttributes(validAttributes)
        // The delegate hears of the change only on success, through both the callback and the
        // event, each given the filtered map; with no delegate, both calls are skipped.
        if (result.isSuccess) {
            delegate?.userAttributesDidChange(validAttributes)
            delegate?.handleSelraTorEvent(SelraTorEvent.UserAttributesDidChange(validAttributes))
        }
        return result
    }

    /**
     * Gets the current user attributes.
     */
    @JvmStatic
    fun getUserAttributes(): Map<String, Any> {
        val info = _customerInfo.value ?: return emptyMap()
        val attrs = mutableMapOf<String, Any>()
        // At most these three keys are returned, and null fields are left out rather than mapped
        // to null.
        info.attributes?.email?.let { attrs["email"] = it }
        info.attributes?.phoneNumber?.let { attrs["phoneNumber"] = it }
        info.attributes?.displayName?.let { attrs["displayName"] = it }
        return attrs
    }

    /**
     * Sets the CleverTap ID for analytics attribution.
     */
    @JvmStatic
    suspend fun setCleverTapID(id: String): Result<Unit> {
        // A failed consent check becomes this method's failure and no attribution is sent; every
        // attribution setter below uses the same guard.
        requireConsentResult("setCleverTapID").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("cleverTapId" to id))
    }

    /**
     * Sets the Mixpanel distinct ID for analytics attribution.
     */
    @JvmStatic
    suspend fun setMixpanelDistinctID(id: String): Result<Unit> {
        requireConsentResult("setMixpanelDistinctID").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(
            mapOf("mixpanelDistinctId" to id)
        )
    }

    /**
     * Sets the OneSignal ID for analytics attribution.
     */
    @JvmStatic
    suspend fun setOnesignalID(id: String): Result<Unit> {
        requireConsentResult("setOnesignalID").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("onesignalId" to id))
    }

    /**
     * Sets the Facebook anonymous ID for analytics attribution.
     */
    @JvmStatic
    suspend fun setFBAnonymousID(id: String): Result<Unit> {
        requireConsentResult("setFBAnonymousID").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("fbAnonymousId" to id))
    }

    /**
     * Sets the Airship channel ID for analytics attribution.
     */
    @JvmStatic
    suspend fun setAirshipChannelID(id: String): Result<Unit> {
        requireConsentResult("setAirshipChannelID").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("airshipChannelId" to id))
    }

    /**
     * Sets the MoEngage anonymous ID for analytics attribution.
     */
    @JvmStatic
    suspend fun setMoEngageAnonymousID(id: String): Result<Unit> {
        requireConsentResult("setMoEngageAnonymousID").getOrElse { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("moEngageAnonymousId" to id))
    }

    /*
     * Gates each third-party identifier on data processing consent before forwarding it to the
     * customer manager as a one-entry attribution map. Every setter runs the same two steps in order.
     * First comes the consent check, whose failure ends the call early. Then comes the attribution
     * call, whose Result is returned unchanged. No state is kept here, and the object only supplies
     * static entry points.
     */
    // =========================================================================
    // Attribution Setters - SelraTor method: set<Vendor>ID
    // Each setter checks data processing consent first and returns its failure
    // if consent is missing; otherwise it passes the vendor identifier to the
    // customer manager as attribution.
    // =========================================================================

    /**
     * Set the Branch ID for attribution tracking.
     * Sent as attribution under the key branchId.
     */
    @JvmStatic
    suspend fun setBranchId(id: String): Result<Unit> {
        // onFailure is inline, so this return leaves setBranchId itself, rewrapping the same
        // throwable, and the container and customer manager are then never touched. The method's
        // own name is passed to the consent check as its argument.
        requireConsentResult("setBranchId").onFailure { return Result.failure(it) }
        // mapOf builds a map with exactly one entry, so each call sends only this vendor's key,
        // and an empty id string is passed through without any check.
        return requireContainer().customerManager.setAttribution(mapOf("branchId" to id))
    }

    /**
     * Set the mParticle ID for attribution tracking.
     * Sent as attribution under the key mparticleId.
     */
    @JvmStatic
    suspend fun setMparticleID(id: String): Result<Unit> {
        requireConsentResult("setMparticleID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("mparticleId" to id))
    }

    /**
     * Set the Kochava Device ID for attribution tracking.
     * Sent as attribution under the key kochavaId.
     */
    @JvmStatic
    suspend fun setKochavaDeviceID(id: String): Result<Unit> {
        requireConsentResult("setKochavaDeviceID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("kochavaId" to id))
    }

    /**
     * Set the Tenjin Analytics Installation ID for attribution tracking.
     * Sent as attribution under the key tenjinId.
     */
    @JvmStatic
    suspend fun setTenjinAnalyticsInstallationID(id: String): Result<Unit> {
        // Same early exit as the other setters, only wrapped across two lines.
        requireConsentResult("setTenjinAnalyticsInstallationID")
            .onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("tenjinId" to id))
    }

    /**
     * Set the Iterable User ID for attribution tracking.
     * Sent as attribution under the key iterableId.
     */
    @JvmStatic
    suspend fun setIterableUserID(id: String): Result<Unit> {
        requireConsentResult("setIterableUserID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("iterableId" to id))
    }

    /**
     * Set the Segment Anonymous ID for attribution tracking.
     * Sent as attribution under the key segmentId.
     */
    @JvmStatic
    suspend fun setSegmentAnonymousID(id: String): Result<Unit> {
        requireConsentResult("setSegmentAnonymousID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("segmentId" to id))
    }

    /**
     * Set the Singular Install ID for attribution tracking.
     * Sent as attribution under the key singularId.
     */
    @JvmStatic
    suspend fun setSingularInstallID(id: String): Result<Unit> {
        requireConsentResult("setSingularInstallID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("singularId" to id))
    }

    /**
     * Set the Amplitude User ID for attribution tracking.
     * Sent as attribution under the key amplitudeUserId.
     */
    @JvmStatic
    suspend fun setAmplitudeUserID(id: String): Result<Unit> {
        requireConsentResult("setAmplitudeUserID").onFailure { return Result.failure(it) }
        // The key is spelled amplitudeUserId rather than following the method name, and changing
        // any of these key strings changes what the customer manager receives.
        return requireContainer().customerManager.setAttribution(mapOf("amplitudeUserId" to id))
    }

    /*
     * Exposes the SDK's public calls from one singleton that shares a coroutine scope, a nullable
     * dependency container and a cached subscription status. The identity setters check consent, then
     * pass a one-entry attribution map to the container's customer manager. The observe calls report
     * purchases run outside the SDK to the delegate as callbacks and analytics events; a completed
     * purchase also starts a background status refresh. Consume and the presentation check use the
     * container's purchase and placement managers and return errors instead of throwing when the
     * container is null.
     */
    /**
     * Set the PostHog distinct ID for identity tracking.
     *
     * @param id The PostHog distinct ID
     */
    @JvmStatic
    suspend fun setPosthogDistinctID(id: String): Result<Unit> {
        // onFailure is inline, so this return leaves the whole method and no attribution is sent
        // when consent is missing; the container is looked up only after consent passes.
        requireConsentResult("setPosthogDistinctID").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        // Each setter sends a single key, for example {"posthogDistinctId": id}, so one call
        // carries one attribute.
        val updates = mapOf("posthogDistinctId" to id)
        return customerManager.setAttribution(updates)
    }

    /**
     * Set the Braze ID for identity tracking.
     *
     * @param id The Braze user identifier
     */
    @JvmStatic
    suspend fun setBrazeID(id: String): Result<Unit> {
        requireConsentResult("setBrazeID").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        val updates = mapOf("brazeId" to id)
        return customerManager.setAttribution(updates)
    }

    /**
     * Set the Airbridge device ID for identity tracking.
     *
     * @param id The Airbridge device identifier
     */
    @JvmStatic
    suspend fun setAirbridgeDeviceID(id: String): Result<Unit> {
        requireConsentResult("setAirbridgeDeviceID").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        val updates = mapOf("airbridgeId" to id)
        return customerManager.setAttribution(updates)
    }

    /**
     * Set the push token for identity tracking.
     *
     * @param token The push notification token
     */
    @JvmStatic
    suspend fun setPushToken(token: String): Result<Unit> {
        requireConsentResult("setPushToken").onFailure { return Result.failure(it) }
        val customerManager = requireContainer().customerManager

        val updates = mapOf("pushToken" to token)
        return customerManager.setAttribution(updates)
    }

    /**
     * Notify SelraTor that an external purchase flow has started.
     */
    @JvmStatic
    fun observePurchaseStart(productId: String) {
        // Both delegate calls use safe calls, so with no delegate set the notification is silently
        // dropped.
        delegate?.onPurchaseStarted(productId)
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = "purchase_started",
                properties = mapOf(
                    "product_id" to productId,
                    "source" to "external",
                ),
            ),
        )
    }

    /**
     * Notify SelraTor that an external purchase completed successfully.
     * The subscription status is refreshed afterwards.
     */
    @JvmStatic
    fun observePurchaseResult(productId: String, orderId: String?) {
        // orderId may be null and the third field is always null here, since external purchases
        // report no further detail.
        val transaction = TransactionInfo(orderId, productId, null)
        delegate?.onPurchaseCompleted(productId, transaction)
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = "purchase_completed",
                properties = mapOf(
                    "product_id" to productId,
                    "source" to "external",
                ),
            ),
        )

        // The refresh runs in the background and this method returns first, so a presentation
        // check made right after may still see the old status.
        sdkScope.launch {
            refreshSubscriptionStatus()
        }
    }

    /**
     * Notify SelraTor that an external purchase failed.
     */
    @JvmStatic
    fun observePurchaseError(productId: String, error: String) {
        // The raw error text is wrapped in SelraTorError.Unknown and also sent as the "error"
        // analytics property.
        delegate?.onPurchaseFailed(productId, SelraTorError.Unknown(error))
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = "purchase_failed",
                properties = mapOf(
                    "product_id" to productId,
                    "error" to error,
                    "source" to "external",
                ),
            ),
        )
    }

    /**
     * Consume a purchase by its purchase token.
     * Failures are logged and returned as a failed [Result].
     *
     * @param purchaseToken The purchase token to consume
     */
    @JvmStatic
    suspend fun consume(purchaseToken: String): Result<Unit> {
        // Unlike the identity setters, this reads the field directly and returns a failure rather
        // than throwing when unconfigured.
        val container = container ?: return Result.failure(
            IllegalStateException("SelraTor SDK not configured.")
        )
        return try {
            container.purchaseManager.consumePurchase(purchaseToken)
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("SelraTor", "consume() failed: ${e.message}")
            Result.failure(e)
        }
    }

    // Country of the default locale, or null when it is blank or cannot be read.
    @JvmStatic
    val storefrontCountryCode: String?
        get() = try {
            // For a locale such as en_US this gives "US"; a locale with an empty country gives
            // null.
            Locale.getDefault().country.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.w("SelraTor", "Failed to resolve storefront country code", e)
            null
        }

    // =====================
    // Presentation API
    // =====================

    /**
     * Determines whether a paywall should be presented for the given placement.
     *
     * Returns [PresentationResult.UserSubscribed] if the user has an active or
     * trial subscription, or if the placement's entitlement is already satisfied.
     * Returns [PresentationResult.Holdout] if the user is in the holdout group
     * for this placement. Returns [PresentationResult.NoPaywall] if no paywall
     * is configured for the placement. Returns [PresentationResult.Error] if the
     * SDK is not configured, the placement cannot be resolved or the check fails.
     * Otherwise returns [PresentationResult.Paywall].
     *
     * @param placementId The placement identifier.
     * @return A [PresentationResult] indicating whether to show a paywall or skip presentation.
     */
    @JvmStatic
    suspend fun getPresentationResult(placementId: String): PresentationResult {
        val container = container
            ?: return PresentationResult.Error("SelraTor SDK not configured.")

        // Uses the cached status without a network call, so an ACTIVE or TRIAL user skips
        // placement evaluation entirely.
        val status = _subscriptionStatus.value
        if (status is SubscriptionStatus.ACTIVE ||
            status is SubscriptionStatus.TRIAL) {
            return PresentationResult.UserSubscribed
        }

        return try {
            // A null evaluation means the placement is unknown and yields Error, not NoPaywall.
            val evaluation = container.placementManager.evaluate(placementId)
                ?: return PresentationResult.Error("Placement could not be resolved: $placementId")

            // Branch order matters: holdout wins even when no paywall exists, and the entitlement
            // check runs only when a paywall is configured; comparing with true treats a null
            // result as not satisfied.
            when {
                evaluation.holdout -> PresentationResult.Holdout
                evaluation.paywallId == null -> PresentationResult.NoPaywall("No paywall configured for placement: $placementId")
                container.placementManager.entitlementSatisfied(placementId) == true -> PresentationResult.UserSubscribed
                else -> PresentationResult.Paywall
            }
        } catch (e: Exception) {
            // A thrown exception with a null message still yields a readable Error text.
            PresentationResult.Error(e.message ?: "Unknown error checking presentation result")
        }
    }

    /*
     * Acts as a single static entry point that forwards in-app message, purchase-history and
     * trial-eligibility calls to the purchase manager held by `container`, and review calls to the
     * review managers. While `container` is null, every purchase-side call only logs or returns a
     * default (empty list, UNKNOWN, `(null, -1)`). Review timing has its own lifecycle:
     * `initializeReviewTiming` must run before session, event and eligibility calls do anything. A
     * stable anonymous ID is kept in the `selrator_identity` shared preferences.
     */
    /**
     * Shows a native modal sheet with available in-app messages.
     */
    @JvmStatic
    fun showInAppMessages(activity: Activity) {
        container?.let { it.purchaseManager.showInAppMessages(activity) }
            ?: Log.w("SelraTor", "showInAppMessages: SDK not configured")
    }

    /**
     * Shows a native modal sheet with available in-app messages and reports the result to [listener].
     * If the SDK is not configured, [listener] is called with `(null, -1)`.
     */
    @JvmStatic
    fun showInAppMessages(
        activity: Activity,
        listener: (actionUrl: String?, actionCode: Int) -> Unit
    ) {
        container?.let { it.purchaseManager.showInAppMessages(activity, listener) }
            ?: run { Log.w("SelraTor", "showInAppMessages: SDK not configured"); listener(null, -1) }
    }

    /**
     * Fetches the user's purchase history.
     */
    @JvmStatic
    suspend fun getPurchaseHistory(): List<com.android.billingclient.api.PurchaseHistoryRecord> {
        val c = container ?: return emptyList()
        return c.purchaseManager.getPurchaseHistory()
            .mapNotNull { it as? com.android.billingclient.api.PurchaseHistoryRecord }
    }

    /**
     * Checks trial/intro eligibility for a list of product identifiers.
     */
    @JvmStatic
    suspend fun checkTrialOrIntroEligibility(productIds: List<String>): Map<String, io.selrator.managers.IntroEligibilityStatus> {
        val c = container ?: return productIds.associateWith { io.selrator.managers.IntroEligibilityStatus.UNKNOWN }
        // Each caller ID is paired with its store ID. The query sends each store ID only once.
        val resolvedMap = productIds.associateWith { resolveStoreProductId(it) }
        // If two caller IDs resolve to the same store ID, the later one takes the reverse mapping.
        // For example, "a" and "b" both resolving to "x" gives one result, keyed "b".
        val resolvedToOriginal = resolvedMap.entries.associate { (orig, resolved) -> resolved to orig }
        val rawResults = c.purchaseManager.checkTrialOrIntroEligibility(resolvedMap.values.distinct())
        // Result keys that have no reverse entry are returned as the store ID itself.
        return rawResults.mapKeys { (resolved, _) -> resolvedToOriginal[resolved] ?: resolved }
    }

    /**
     * Returns the current anonymous identity, creating one if it doesn't exist.
     * The identity is persisted in shared preferences.
     */
    private fun ensureAnonymousIdentity(context: Context): String {
        // Uses the application context, so the same preferences file is read whatever context is
        // passed.
        val prefs = context.applicationContext.getSharedPreferences(ANON_PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(ANON_PREFS_KEY, null) ?: run {
            val raw = java.util.UUID.randomUUID().toString()
            // The stored value is the fixed prefix plus the 32 hex digits of a random UUID with
            // its dashes removed.
            val fallback = "$ANON_PREFIX${raw.replace("-", "")}"
            // `apply` writes asynchronously, but the value is returned at once, so the caller gets
            // the same ID that is being saved.
            prefs.edit().putString(ANON_PREFS_KEY, fallback).apply()
            fallback
        }
    }

    private fun clearPersistedAnonymousIdentity(context: Context) {
        // After removal, the next `ensureAnonymousIdentity` call creates and stores a new ID.
        context.applicationContext
            .getSharedPreferences(ANON_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(ANON_PREFS_KEY).apply()
    }

    // MARK: - Review Timing Methods

    /**
     * Initialize the review timing system
     * @param context The application context
     * @param config Configuration options for review timing
     */
    @JvmStatic
    @JvmOverloads
    fun initializeReviewTiming(context: Context, config: ReviewTimingConfig = ReviewTimingConfig()) {
        // Both managers take the application context, so no Activity is retained. Calling this
        // again replaces both managers and runs `initialize` on the new timing manager.
        reviewTimingManager = ReviewTimingManager(context.applicationContext, config).also { it.initialize() }
        reviewManager = ReviewManager(context.applicationContext)
    }

    /**
     * Record a new session start
     * Call this when your app starts or becomes active
     */
    @JvmStatic
    fun recordReviewSession() {
        reviewTimingManager?.recordSession()
    }

    /**
     * Record a significant event (e.g. purchase, task completion)
     * Call this when meaningful user events occur
     */
    @JvmStatic
    fun recordSignificantEvent() {
        reviewTimingManager?.recordSignificantEvent()
    }

    /**
     * Check if the user is eligible to request a review
     * @return true if review request is recommended
     */
    @JvmStatic
    fun shouldRequestReview(): Boolean {
        // Returns false when review timing was never initialized.
        return reviewTimingManager?.shouldRequestReview()?.shouldRequest ?: false
    }

    /**
     * Trigger the in-app review dialog
     * Call this when the user is in a positive moment after purchase
     */
    @JvmStatic
    suspend fun requestReview(activity: Activity): ReviewResult {
        val mgr = reviewManager ?: ReviewManager(activity.applicationContext).also { reviewManager = it }
        val result = mgr.requestReview(activity)

        // Only a successful request updates timing state and sends the `review_requested` event
        // with the `shown` flag.
        if (result.success) {
            reviewTimingManager?.recordReviewRequested()
            trackEvent("review_requested", mapOf("shown" to result.shown))
        }

        return result
    }

    /**
     * Check if in-app review is available on this device
     * Must be called in a coroutine context
     */
    @JvmStatic
    suspend fun canRequestReview(): Boolean {
        // Falls back to the configured container's context. It returns false when there is neither
        // a cached manager nor a container.
        val mgr = reviewManager ?: run {
            val context = container?.context ?: return false
            ReviewManager(context.applicationContext)
        }
        // Caches a newly built manager so later calls reuse it.
        if (reviewManager == null) reviewManager = mgr
        return mgr.canRequestReview().available
    }

    // MARK: - Version Helpers

    private fun getReleaseName(): String? {
        // Returns null when the SDK is not configured or the package lookup throws.
        return try {
            val ctx = container?.context ?: return null
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Exception) {
            null
        }
    }

    // =========================================================================
    // Event Bus Routing
    // =========================================================================

    /** Handles an open_paywall action event by opening the paywall for its placement. */
    private fun onPaywallOpenEvent(event: SelraTorEventBus.Event) {
        // The safe casts turn a missing key, or a value that is not a String, into null instead of
        // throwing, which makes the check below fail quietly.
        val actionType  = event.properties["action_type"] as? String
        val placementId = event.properties["placement_id"] as? String

        // Both conditions must hold. Any other action_type, or a missing placement_id, ignores the
        // event with no log.
        if (actionType == "open_paywall" && placementId != null) {
            Log.d("SelraTor", "[EventBus] Auto-routing notification to paywall: $placementId")
            // Open the paywall on the current activity, if there is one
            val activity = currentActivity?.get()
            if (activity != null) {
                // MainScope runs on the main dispatcher, so presentConfiguredPaywall is called on the
                // UI thread whatever thread emitted the event.
                MainScope().launch {
                    presentConfiguredPaywall(placementId, activity)
                }
            }
        }
    }

    /** Forwards every non-lifecycle event to the survey presenter for event-triggered surveys. */
    private fun onSurveyEvent(event: SelraTorEventBus.Event) {
        // Skip internal lifecycle noise.
        if (isInternalLifecycleEvent(event.type)) return

        // Each of these three elvis returns ends routing silently. Event-triggered surveys
        // therefore need a container, a survey presenter and a live activity.
        val container = container ?: return
        val presenter = container.surveyPresenter ?: return
        val activity = currentActivity?.get() ?: return

        // Exceptions from registerEvent are logged as warnings and swallowed, so a survey failure
        // never propagates to whoever emitted the event.
        try {
            presenter.registerEvent(event.type, activity, event.properties)
        } catch (e: Exception) {
            Log.w("SelraTor", "Survey event-trigger routing failed for '${event.type}': ${e.message}")
        }
    }

    /**
     * Runs in a fixed order: willDismissPaywall, the branch for the result, onFinish,
     * didDismissPaywall, the PaywallClose event, and finally the flag reset. For example,
     * Purchased gives onDismiss, onPaywallDismissed, a paywall_dismissed emit, onFinish(id, true),
     * then didDismissPaywall with PURCHASE_COMPLETED.
     */
    private fun onPaywallPlacementResult(
        paywallInfo: PaywallInfo,
        presentationHandler: PaywallPresentationHandler?,
        paywallId: String,
        result: PlacementResult,
    ) {
        // Notify delegate that paywall will be dismissed
        delegate?.willDismissPaywall(paywallInfo)

        // Purchased, Dismissed and every other non-Error result do the same three dismissal steps.
        // Error only forwards result.exception to onError, so no onPaywallDismissed call or
        // paywall_dismissed event follows it.
        when (result) {
            is PlacementResult.Purchased -> {
                presentationHandler?.onDismiss?.invoke(paywallId)
                delegate?.onPaywallDismissed(paywallId)
                SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to paywallId))
            }
            is PlacementResult.Dismissed -> {
                presentationHandler?.onDismiss?.invoke(paywallId)
                delegate?.onPaywallDismissed(paywallId)
                SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to paywallId))
            }
            is PlacementResult.Error -> {
                presentationHandler?.onError?.invoke(result.exception)
            }
            else -> {
                presentationHandler?.onDismiss?.invoke(paywallId)
                delegate?.onPaywallDismissed(paywallId)
                SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to paywallId))
            }
        }

        // Called for every result, Error included, and always passes true.
        presentationHandler?.onFinish?.invoke(paywallId, true)

        // Modern delegate API with paywall info and close reason
        val closeReason = if (result is PlacementResult.Purchased) {
            PaywallCloseReason.PURCHASE_COMPLETED
        } else {
            PaywallCloseReason.MANUAL_CLOSE
        }

        // copy builds a new PaywallInfo with the close reason set. willDismissPaywall above
        // received the instance as passed in.
        val closedPaywallInfo = paywallInfo.copy(closeReason = closeReason)
        delegate?.didDismissPaywall(closedPaywallInfo)
        delegate?.handleSelraTorEvent(SelraTorEvent.PaywallClose(closedPaywallInfo, closeReason))

        // Cleared only after every callback has run, so code inside those callbacks still reads
        // the flag as true.
        _isPaywallPresented = false
    }

    /**
     * Translates a register result into handler and delegate callbacks. Entitled becomes a skip,
     * Error becomes a failed load plus a skip, and every other result counts as a presentation.
     */
    private fun onRegisterPlacementResult(
        presentationHandler: PaywallPresentationHandler,
        placementId: String,
        result: PlacementResult,
    ) {
        when (result) {
            is PlacementResult.Entitled -> {
                // The handler and the delegate both get USER_HAS_ENTITLEMENT; no loading-state
                // change is reported for this case.
                presentationHandler.onSkip?.invoke(SkipReason.USER_HAS_ENTITLEMENT)
                delegate?.onPaywallSkipped(placementId, SkipReason.USER_HAS_ENTITLEMENT)
            }
            is PlacementResult.Error -> {
                // FAILED is reported before onError, and the delegate sees SkipReason.ERROR
                // instead of a presentation.
                presentationHandler.onLoadingStateChange?.invoke(PaywallLoadingState.FAILED)
                presentationHandler.onError?.invoke(result.exception)
                delegate?.onPaywallSkipped(placementId, SkipReason.ERROR)
            }
            else -> {
                // Any result other than Entitled or Error reaches here, so READY and onPresent
                // always come before any dismissal callbacks.
                presentationHandler.onLoadingStateChange?.invoke(PaywallLoadingState.READY)
                presentationHandler.onPresent?.invoke(placementId)
                delegate?.onPaywallPresented(placementId)

                // The paywall has already closed: report the dismissal as well
                if (result is PlacementResult.Purchased ||
                    result is PlacementResult.Dismissed ||
                    result is PlacementResult.Restored
                ) {
                    presentationHandler.onDismiss?.invoke(placementId)
                    presentationHandler.onFinish?.invoke(placementId, true)
                    delegate?.onPaywallDismissed(placementId)
                    SelraTorEventBus.emit("paywall_dismissed", mapOf("paywall_id" to placementId))
                }
            }
        }
    }

    // =========================================================================
    // Internal Helpers
    // =========================================================================

    private fun onProductSelection(callback: (Int) -> Unit, value: Int) {
        // Calls the callback with the value unchanged, on the caller's thread.
        callback(value)
    }

    /**
     * isDowngrade picks only the delegate method. The bus event name and analytics name come from
     * the caller, so one helper serves both directions. The delegate receives the raw nullable
     * hint, while both maps turn a null hint into "".
     */
    private fun emitUpgradeSubscriptionStarted(
        isDowngrade: Boolean,
        currentProductIdHint: String?,
        newProductId: String,
        startedEvent: String,
        startedAnalyticsName: String,
    ) {
        if (isDowngrade) {
            delegate?.onDowngradeSubscriptionStarted(
                currentProductId = currentProductIdHint,
                newProductId = newProductId,
            )
        } else {
            delegate?.onUpgradeSubscriptionStarted(
                currentProductId = currentProductIdHint,
                newProductId = newProductId,
            )
        }

        // The bus emit happens before the analytics callback, and both carry identical property
        // maps.
        SelraTorEventBus.emit(
            startedEvent,
            mapOf(
                "current_product_id" to (currentProductIdHint ?: ""),
                "new_product_id" to newProductId,
            ),
        )
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = startedAnalyticsName,
                properties = mapOf(
                    "current_product_id" to (currentProductIdHint ?: ""),
                    "new_product_id" to newProductId,
                ),
            ),
        )
    }

    /**
     * Mirrors emitUpgradeSubscriptionStarted with the same delegate choice and call order, and
     * adds an error entry. A SelraTorError with a null message is recorded as "".
     */
    private fun emitUpgradeSubscriptionFailed(
        isDowngrade: Boolean,
        currentProductIdHint: String?,
        newProductId: String,
        failedEvent: String,
        failedAnalyticsName: String,
        error: SelraTorError,
    ) {
        if (isDowngrade) {
            delegate?.onDowngradeSubscriptionFailed(
                currentProductId = currentProductIdHint,
                newProductId = newProductId,
                error = error,
            )
        } else {
            delegate?.onUpgradeSubscriptionFailed(
                currentProductId = currentProductIdHint,
                newProductId = newProductId,
                error = error,
            )
        }

        SelraTorEventBus.emit(
            failedEvent,
            mapOf(
                "current_product_id" to (currentProductIdHint ?: ""),
                "new_product_id" to newProductId,
                "error" to (error.message ?: ""),
            ),
        )
        delegate?.onAnalyticsEvent(
            SelraTorAnalyticsEvent(
                name = failedAnalyticsName,
                properties = mapOf(
                    "current_product_id" to (currentProductIdHint ?: ""),
                    "new_product_id" to newProductId,
                    "error" to (error.message ?: ""),
                ),
            ),
        )
    }

    // =========================================================================
    // Nested Types
    // =========================================================================

    /** Interface for CacheManager. */
    interface CacheManagerInterface {
        fun configure(config: SelraTorConfig)
        fun clearAll()
        fun checkForRendererUpdateAsync(apiKey: String)
        /**
         * Returns a File handle, unlike the paywall, survey and asset getters, which return the
         * cached content itself.
         */
        fun getCachedRenderer(): File?
        fun getCachedPaywall(identifier: String): String?
        fun cachePaywall(identifier: String, json: String)
        fun clearPaywallCaches()
        /**
         * These survey members have no-op defaults. An implementation that does not override them
         * returns null on every lookup and stores nothing.
         */
        fun getCachedSurvey(surveyId: String): String? = null
        fun cacheSurvey(surveyId: String, json: String) {}
        fun clearSurveyCaches() {}
        fun cacheAsset(url: String, bytes: ByteArray)
        fun getCachedAsset(url: String): ByteArray?
        /** Applies a new cache configuration. */
        fun updateCacheConfig(config: CacheConfig) {}
        /** Warms the survey cache in the background. */
        fun warmSurveyCacheAsync(apiKey: String) {}
        /** Age in ms of a cached paywall entry. Null when not cached. */
        fun getCachedPaywallAgeMs(identifier: String): Long? = null
    }

    /** Interface for WebViewPoolManager. */
    interface WebViewPoolManagerInterface {
        /**
         * Readiness is reported through onReady instead of a return value. isPreloaded looks up by
         * paywallId, not placementId.
         */
        fun initialize(
            context: Context,
            placements: List<PlacementConfig>,
            apiKey: String,
            onReady: () -> Unit,
        )
        fun isPreloaded(paywallId: String): Boolean
        fun releaseAll()
    }

    /** Placement preload configuration. */
    data class PlacementConfig(
        val placementId: String,
        val paywallId: String,
        val preloadPriority: PreloadPriority,
        val isImmediate: Boolean = false,
    )

    /**
     * PlacementConfig keeps this priority and its isImmediate flag as separate fields. isImmediate
     * defaults to false even when the priority is IMMEDIATE.
     */
    enum class PreloadPriority { IMMEDIATE, HIGH, LOW }
}

/**
 * Check if an API key is a test key.
 */
fun isSandboxApiKey(apiKey: String): Boolean =
    apiKey.startsWith("bd_public_test_") || apiKey.startsWith("bd_secret_test_")
