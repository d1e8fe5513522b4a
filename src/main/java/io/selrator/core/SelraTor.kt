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
import android.util.Log
import io.selrator.core.models.AccessRestrictionListener
import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.EntitlementInfo
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallInfo
import io.selrator.core.theme.SelraTorThemeStore
import io.selrator.managers.JourneyActionPoller
import io.selrator.managers.OfferingManager
import io.selrator.managers.ReviewManager
import io.selrator.managers.ReviewTimingManager
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object SelraTor {

    private const val TAG = "SelraTor"

    @JvmStatic
    val SDK_VERSION: String = "1.0.0"

    /**
     * Replaced with a new container on every configure() call and never cleared, so getters
     * delegating to it see the most recently configured instance.
     */
    private var container: DependencyContainer? = null
    /**
     * Set to true as soon as the container exists, before the rest of configure() runs, so use()
     * treats modules added from then on as late arrivals.
     */
    private var isConfigured = false

    @JvmStatic
    fun getDependencyContainer(): DependencyContainer? = container

    private var reviewTimingManager: ReviewTimingManager? = null
    private var reviewManager: ReviewManager? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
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

    private val _interfaceStyleFlow = MutableStateFlow<InterfaceStyle?>(null)
    @JvmStatic
    val interfaceStyleFlow: StateFlow<InterfaceStyle?> = _interfaceStyleFlow.asStateFlow()

    @Volatile
    private var displayStyleOverrideForTest: String? = null

    private var accessRestrictionListener: AccessRestrictionListener? = null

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
        SelraTorLogger.enabled = config.enableLogging ||
            config.logLevel != null
        // With enableLogging false and logLevel null, logging is disabled and the level comes from
        // fromBoolean(false); setting any logLevel turns logging on and uses that level.
        SelraTorLogger.logLevel = config.logLevel ?: SelraTorLogLevel.fromBoolean(config.enableLogging)

        // Restore persisted status
        restorePersistedStatus(appContext)

        // Persist customer info and update the interface style on every update.
        dc.customerManager.customerInfoUpdateListener = { info ->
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
            // Modules added with use() before configure() are notified here; modules added
            // afterwards are notified inside use(). Calling configure() again notifies every
            // registered module again.
            module.onAllModulesReady(dc.eventBus)
        }

        // Subscribe to notification_opened events for journey action tracking
        dc.eventBus.subscribe("notification_opened") { event ->
            val payload = event.payload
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
                    val productId = event.payload["productId"] as? String ?: return@subscribe
                    // A missing transaction id becomes an empty string, so the delegate always
                    // receives a non-null value.
                    val transactionId = event.payload["transactionId"] as? String ?: ""
                    delegate?.onPurchaseCompleted(productId, transactionId)
                }
                "purchase_failed" -> {
                    val productId = event.payload["productId"] as? String ?: return@subscribe
                    // The payload carries only a message, so it is wrapped in a plain Exception;
                    // with no message the text is "unknown".
                    val error = Exception(event.payload["error"] as? String ?: "unknown")
                    delegate?.onPurchaseFailed(productId, error)
                }
                "purchase_cancelled" -> {
                    val productId = event.payload["productId"] as? String ?: return@subscribe
                    delegate?.onPurchaseCancelled(productId)
                }
                "purchase_restored" -> {
                    // Each element is turned into a string with toString(), so non-string ids
                    // still reach the delegate. A payload without a list skips the callback.
                    val transactionIds = (event.payload["transactionIds"] as? List<*>)?.map { it.toString() }
                        ?: return@subscribe
                    delegate?.onRestoreCompleted(transactionIds)
                }
                "purchase_deferred" -> {
                    val productId = event.payload["productId"] as? String ?: return@subscribe
                    delegate?.onPurchaseDeferred(productId)
                }
            }
        }

        // Generate a persistent anonymous user ID if one was not set before configure()
        if (currentUserId == null) {
            // An id set before configure() is kept; only when none exists is a persistent
            // anonymous id created.
            currentUserId = ensureAnonymousIdentity(appContext)
        }
        // The paywall manager receives the id after any anonymous id has been created, so it is
        // never left null by this path.
        dc.paywallManager.currentUserId = currentUserId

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
            // Only done when a container already exists; a module added before configure() is not
            // given a network client or config here.
            module.networkClient = dc.apiClient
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

}
