/*
 * Exposes a process-wide singleton that holds an optional dependency container and the current
 * user id, and routes public calls to the container's paywall and customer managers. Switching
 * users clears both managers' caches, records the new id, force-fetches that user's customer info
 * into a state flow and starts a poller for that id. Every identifier setter must first pass a
 * consent gate.
 */
package io.selrator.core

import android.util.Log
import io.selrator.core.models.CustomerInfo
import io.selrator.managers.DeviceIdentifiers
import kotlinx.coroutines.flow.MutableStateFlow

object SelraTor {

    /**
     * While null, the cache clears and canMakePayments quietly do nothing or return false, but
     * every path through requireContainer needs it set.
     */
    private var container: DependencyContainer? = null
    private var currentUserId: String? = null
    private val _customerInfo = MutableStateFlow<CustomerInfo?>(null)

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
        val result = requireContainer().customerManager.fetch(to, forceRefresh = true)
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
        return id.startsWith("\$SelraTorAnonymousID:") || id.startsWith("\$RCAnonymousID:")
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

}
