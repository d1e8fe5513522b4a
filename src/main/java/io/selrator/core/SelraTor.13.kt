/*
 * Holds the SDK's process-wide state in one singleton: the dependency container, a weak reference
 * to the current Activity, the resolved user id, an IO coroutine scope and the paywall and
 * customer-info state. Most entry points read the container first and quietly return when it is
 * absent, so calls made before setup do nothing. Background work such as preloading runs on the
 * shared supervisor scope, so it outlives the caller. Dismissing a paywall clears the presented
 * flag, fires the stored handler's onDismiss once and then drops the handler.
 */
package io.selrator.core

import android.app.Activity
import android.util.Log
import io.selrator.core.models.CustomProduct
import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.PaywallInfo
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object SelraTor {

    /**
     * Stays null until the SDK is set up; every method here that needs it returns early or skips
     * work while it is null.
     */
    internal var container: DependencyContainer? = null

    // Current Activity, held weakly so it can still be collected.
    internal var currentActivity: WeakReference<Activity>? = null

    // Resolved app user id.
    private var currentUserId: String? = null

    // Internal coroutine scope for SDK-managed async work. Uses SupervisorJob
    // so a failure in one child doesn't cancel siblings.
    private var sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // --- Paywall presentation state ---

    /** Global default presentation handler. */
    @Volatile
    private var currentPresentationHandler: PaywallPresentationHandler? = null

    // --- Reactive StateFlows ---

    private val _customerInfo = MutableStateFlow<CustomerInfo?>(null)

    /**
     * Volatile so a write from dismiss on one thread is seen by a later check on another; dismiss
     * reads it first as its guard.
     */
    @Volatile
    private var _isPaywallPresented: Boolean = false

    // Tracks the latest paywall info that was used to present a paywall.
    private var latestPaywallInfo: PaywallInfo? = null

    /**
     * A null value means the system default, matching what setInterfaceStyle logs as "system".
     */
    private val _interfaceStyleFlow = MutableStateFlow<InterfaceStyle?>(null)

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
}
