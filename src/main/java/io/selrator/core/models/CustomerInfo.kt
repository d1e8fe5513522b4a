/*
 * Holds a serializable snapshot of a customer's entitlements, subscriptions and status flags, and
 * derives entitlement checks, the set of purchased product ids, and per-product entitlements
 * through productEntitlementMapping.
 */
package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * Customer info.
 */
@Serializable
data class CustomerInfo(
    val userId: String,
    val entitlements: List<EntitlementInfo> = emptyList(),
    val activeSubscriptions: List<String> = emptyList(),
    val originalAppUserId: String? = null,
    val attributes: CustomerAttributes? = null,
    val attribution: AttributionData? = null,
    val isInTrial: Boolean = false,
    val isInGracePeriod: Boolean = false,
    val hasExpiredSubscription: Boolean = false,
    val productEntitlementMapping: Map<String, List<String>> = emptyMap(),
    val pendingRedemptions: List<PendingRedemption> = emptyList(),
    val isPaused: Boolean = false,
    val appearance: String? = null,
) {
    /** Check if user has an active entitlement by ID */
    fun hasEntitlement(id: String): Boolean =
        entitlements.any { it.identifier == id && it.isActive }

    /** Check if user has any active subscription */
    val hasActiveSubscription: Boolean
        get() = activeSubscriptions.isNotEmpty()

    /** Get all purchased product IDs */
    fun getAllPurchasedProductIds(): Set<String> {
        // A set keeps each id once, so an id found both in activeSubscriptions and in an
        // entitlement appears only once.
        val ids = mutableSetOf<String>()
        ids.addAll(activeSubscriptions)
        entitlements.forEach { ent ->
            ids.addAll(ent.productIds)
            // The latest product id is added only when it is non-null.
            ent.latestProductId?.let { ids.add(it) }
        }
        // Empty ids from any source are dropped, so {"a", ""} becomes {"a"}.
        ids.remove("")
        return ids
    }

    /** Get entitlements for a specific product ID */
    fun entitlementsByProductId(productId: String): List<EntitlementInfo> {
        // A product absent from the mapping yields an empty list.
        val entitlementIds = productEntitlementMapping[productId] ?: return emptyList()
        // Unlike hasEntitlement, this does not check isActive, and mapped ids with no matching
        // entitlement are skipped.
        return entitlements.filter { it.identifier in entitlementIds }
    }
}
