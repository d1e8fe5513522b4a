/*
 * Builds every internal SDK service once, eagerly, inside the constructor, and exposes them as
 * fields. The order matters: the API client and purchase queue come first, then the receipt
 * processor and purchase manager, then the managers that take those instances. Each later
 * constructor reads fields that were assigned earlier, so the whole graph shares one apiClient and
 * one purchaseManager. Optional modules are looked up by fully qualified class name through
 * reflection: the Play Billing purchase manager, caching, the WebView pool and the media
 * prefetcher. When one of them is missing, the container uses a fallback or null and keeps going.
 */
package io.selrator.core

import android.content.Context
import android.util.Log

import io.selrator.core.survey.SurveyManager
import io.selrator.core.survey.SurveyPresenter
import io.selrator.managers.ApiClient
import io.selrator.managers.CustomerManager
import io.selrator.managers.DeviceManager
import io.selrator.managers.EmptyPurchaseManager
import io.selrator.managers.OfferingManager
import io.selrator.managers.PlacementManager
import io.selrator.managers.PurchaseManager
import io.selrator.managers.PurchaseSource
import io.selrator.managers.ReceiptProcessor
import io.selrator.managers.SubscriptionManager
import io.selrator.managers.TrialEligibilityManager
import io.selrator.storage.PurchaseQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Constructing this class has side effects beyond wiring objects. It performs reflection lookups,
 * writes log output, starts async cache and renderer checks, and registers an entitlement callback
 * that launches background coroutines.
 */
internal class DependencyContainer(
    val context: Context,
    val config: SelraTorConfig,
    val apiKey: String,
    externalPurchaseController: PurchaseController?
) {
    val apiClient: ApiClient
    val eventBus: SelraTorEventBus
    val purchaseQueue: PurchaseQueue
    val receiptProcessor: ReceiptProcessor
    val purchaseManager: PurchaseManager
    val customerManager: CustomerManager
    val offeringManager: OfferingManager
    val trialEligibilityManager: TrialEligibilityManager
    val subscriptionManager: SubscriptionManager
    val placementManager: PlacementManager
    val webCheckoutManager: WebCheckoutManager
    val notificationTracker by lazy { io.selrator.managers.NotificationTracker(apiClient) }
    /**
     * Stays null when the caching class is absent, when its instance does not implement
     * CacheManagerInterface, or when setting it up throws. It is only assigned inside init.
     */
    var cacheManager: SelraTor.CacheManagerInterface? = null
        private set
    /**
     * Declared nullable, but init assigns it before surveyPresenter is built, so it is non-null
     * once construction finishes.
     */
    var surveyManager: SurveyManager? = null
        private set
    val surveyPresenter: SurveyPresenter
    val paywallManager: PaywallManager
    val purchaseController: PurchaseController
    /**
     * Records whether the caller supplied a controller. It decides whether the receipt processor
     * is switched to the EXTERNAL source.
     */
    private val externalControllerProvided: Boolean
    /**
     * Null under the same conditions as cacheManager: the class is missing, the type does not
     * match, or initialization throws.
     */
    var webViewPoolManager: SelraTor.WebViewPoolManagerInterface? = null
        private set

    init {
        apiClient = ApiClient(apiKey, config)
        
        // 2. Event Bus
        eventBus = SelraTorEventBus
        
        // 3. Storage
        purchaseQueue = PurchaseQueue(context)
        
        // 4. Receipt Processor
        receiptProcessor = ReceiptProcessor(
            apiClient = apiClient,
            queue = purchaseQueue
        )
        
        // 5. Purchase Manager - try to use PlayBillingPurchaseManager if available
        purchaseManager = try {
            // Only ClassNotFoundException is caught below. A missing constructor, a failed cast or
            // an exception thrown inside the constructor escapes init and aborts construction of
            // the container.
            val clazz = Class.forName("io.selrator.managers.PlayBillingPurchaseManager")
            // The parameter types must match, in this exact order, a public constructor of the
            // looked-up class. Otherwise getConstructor throws NoSuchMethodException.
            val constructor = clazz.getConstructor(
                Context::class.java,
                ApiClient::class.java,
                PurchaseQueue::class.java,
                ReceiptProcessor::class.java,
                SelraTorConfig::class.java
            )
            constructor.newInstance(
                context,
                apiClient,
                purchaseQueue,
                receiptProcessor,
                config
            ) as PurchaseManager
        } catch (e: ClassNotFoundException) {
            // Fall back to EmptyPurchaseManager
            EmptyPurchaseManager()
        }
        
        // 6. Customer Manager
        customerManager = CustomerManager(
            apiClient = apiClient,
            context = context
        )
        
        // 7. Offering Manager
        offeringManager = OfferingManager(
            apiClient = apiClient,
            purchaseManager = purchaseManager
        )

        // 7b. Trial Eligibility Manager
        trialEligibilityManager = TrialEligibilityManager(
            apiClient = apiClient,
            purchaseManager = purchaseManager
        )

        // 8. Subscription Manager
        subscriptionManager = SubscriptionManager(
            apiClient = apiClient,
            config = config
        )
        
        // 9. Placement Manager
        placementManager = PlacementManager(
            apiClient = apiClient,
            customerManager = customerManager
        )
        
        // 10. Web Checkout Manager
        webCheckoutManager = WebCheckoutManager(
            config = config,
            apiKey = apiKey,
            apiClient = apiClient
        )
        
        // 10. Purchase Controller
        // Use external controller if provided, otherwise use internal wrapper
        purchaseController = externalPurchaseController 
            ?: InternalPurchaseController(purchaseManager)
        // purchaseController is the caller's controller when one was given. Otherwise it is an
        // InternalPurchaseController that wraps purchaseManager.
        externalControllerProvided = externalPurchaseController != null
        
        // If external controller provided, set current source
        if (externalControllerProvided) {
            // currentSource is only set in the external case. With the internal controller,
            // the receipt processor keeps whatever source it already had.
            receiptProcessor.currentSource = PurchaseSource.EXTERNAL
        }
        
        // 11. Invalidate the customer cache in the background when entitlements change
        purchaseManager.onEntitlementChangeRequired = {
            // Runs on Dispatchers.IO in GlobalScope, so invalidation does not block the purchase
            // manager's callback and is not tied to the container's lifetime. runCatching discards
            // any failure, so an error in invalidateCache is neither thrown nor logged.
            GlobalScope.launch(Dispatchers.IO) {
                runCatching {
                    customerManager.invalidateCache()
                }
            }
        }
        
        // 11.1. Initialize Cache Manager (SelraTorCaching) using reflection for optional dependency
        cacheManager = initializeCacheManager(context, config, apiKey)

        // 11.1. Wire PaywallManager with CacheManager
        val deviceManager = DeviceManager(context)
        // Must come after initializeCacheManager, because it receives cacheManager. That value may
        // be null, in which case PaywallManager gets no cache manager.
        paywallManager = PaywallManager(
            config = config,
            apiKey = apiKey,
            cacheManager = cacheManager,
            apiClient = apiClient,
            deviceManager = deviceManager
        )

        // 11.1.1. Survey manager and presenter
        surveyManager = SurveyManager(apiClient)
        // The non-null assertion holds because surveyManager was assigned on the line just above.
        surveyPresenter = SurveyPresenter(surveyManager!!)

        // 11.2. Best-effort survey cache warm-up
        cacheManager?.warmSurveyCacheAsync(apiKey)

        // 11.5. Initialize WebView Pool Manager using reflection for optional dependency
        webViewPoolManager = initializeWebViewPoolManager(context, apiKey, config)
        
        // 11.6. Initialize MediaPrefetcher if available
        initializeMediaPrefetcher(context, config)
    }
    
    /**
     * Looks up the prefetcher as a Kotlin object through its static INSTANCE field. It then calls
     * initialize(Context, boolean, boolean) with primitive booleans, so boxed Boolean parameters
     * would not match.
     */
    private fun initializeMediaPrefetcher(context: Context, config: SelraTorConfig) {
        try {
            val compose = Class.forName("io.selrator.compose.MediaPrefetcher")
            val instance = compose.getDeclaredField("INSTANCE").get(null)
            val initialize = compose.getMethod(
                "initialize",
                Context::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
            )
            initialize.invoke(
                instance,
                context,
                config.enableLogging,
                config.cacheConfig.preloadAssets
            )
            if (config.enableLogging) {
                Log.d("SelraTor", "Media prefetcher initialized — images warm on PAYWALL_RESOURCES")
            }
        } catch (e: ClassNotFoundException) {
            if (config.enableLogging) {
                Log.d("SelraTor", "selrator-compose not linked — no native image prefetch")
            }
        } catch (e: Exception) {
            // Any other failure is logged as a warning even when logging is disabled. The
            // prefetcher is skipped and construction continues.
            Log.w("SelraTor", "Failed to initialize media prefetcher", e)
        }
    }

    /**
     * Returns the caching instance only if it implements CacheManagerInterface. It returns null
     * when the class is absent, the type does not match, or any step throws. It runs from init
     * after apiClient is assigned, so the apiClient field it reads is already set.
     */
    private fun initializeCacheManager(context: Context, config: SelraTorConfig, apiKey: String): SelraTor.CacheManagerInterface? {
        return try {
            val cachingClass = Class.forName("io.selrator.caching.SelraTorCaching")
            val constructor = cachingClass.getConstructor(Context::class.java)
            val cacheInstance = constructor.newInstance(context)
            // A class that exists but does not implement the interface is dropped silently, with
            // no log line.
            if (cacheInstance is SelraTor.CacheManagerInterface) {
                (cacheInstance as? SelraTorModule)?.setNetworkClient(apiClient)
                cacheInstance.configure(config)
                // Runs asynchronously, so a renderer update check does not hold up construction.
                cacheInstance.checkForRendererUpdateAsync(apiKey)
                if (config.enableLogging) {
                    Log.d("SelraTor", "Cache manager initialized")
                }
                cacheInstance
            } else {
                null
            }
        } catch (e: ClassNotFoundException) {
            // Caching module not available - use memory-only cache
            if (config.enableLogging) {
                Log.d("SelraTor", "Caching module not available — memory-only cache")
            }
            null
        } catch (e: Exception) {
            // Warned unconditionally, like the other unexpected failures. The SDK then runs
            // without a cache manager.
            Log.w("SelraTor", "Failed to initialize cache manager", e)
            null
        }
    }

    private fun initializeWebViewPoolManager(
        context: Context,
        apiKey: String,
        config: SelraTorConfig
    ): SelraTor.WebViewPoolManagerInterface? {
        return try {
            val poolClass = Class.forName("io.selrator.webview.WebViewPoolManager")
            // Access the singleton object INSTANCE field
            val instanceField = poolClass.getDeclaredField("INSTANCE")
            // get(null) reads a static field. This works because INSTANCE is the singleton field
            // the Kotlin compiler generates for an object.
            val poolInstance = instanceField.get(null)
            if (poolInstance is SelraTor.WebViewPoolManagerInterface) {
                // Pool setup without URLs; per-paywall preload is driven by the PAYWALL_FETCHED event.
                poolInstance.initialize(context, emptyList(), apiKey) {
                    if (config.enableLogging) {
                        Log.d("SelraTor", "WebView pool ready — per-paywall preload via PAYWALL_FETCHED event")
                    }
                }
                poolInstance
            } else {
                null
            }
        } catch (e: ClassNotFoundException) {
            // WebView module not available - preloading disabled
            if (config.enableLogging) {
                Log.d("SelraTor", "WebView module not available — preloading disabled")
            }
            null
        } catch (e: Exception) {
            // As with the other optional modules, any unexpected exception is logged and turned
            // into null rather than thrown.
            Log.w("SelraTor", "Failed to initialize WebView pool manager", e)
            null
        }
    }
}
