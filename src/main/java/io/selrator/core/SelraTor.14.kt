/*
 * Exposes a static facade for customer attributes and analytics attribution IDs, and hands writes
 * to the customer manager from requireContainer(). Writes are suspend functions that return a
 * Result. Attribute writes notify the delegate only after the manager succeeds. Each attribution
 * setter first passes a consent check labelled with its own method name. Reads come from the
 * cached customer info in the state flow, not from the manager.
 */
package io.selrator.core

import io.selrator.core.models.CustomerInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.JvmStatic

object SelraTor {
    /**
     * Holds the last known customer info; while it is null, getUserAttributes returns an empty
     * map.
     */
    private val _customerInfo = MutableStateFlow<CustomerInfo?>(null)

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
            getDelegate()?.userAttributesDidChange(validAttributes)
            getDelegate()?.handleSelraTorEvent(SelraTorEvent.UserAttributesDidChange(validAttributes))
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

}
