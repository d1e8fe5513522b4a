/*
 * The stub backend's state and rules: customers keyed by app user id, purchases that grant the
 * catalog's entitlements, web checkouts, journey actions and stored records. All of it lives in
 * memory; the routes in Routes.kt read and change it under the state's lock.
 */
package io.selrator.stubs.backend

import java.time.Duration
import java.time.Instant
import java.time.Period
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

class Call(val fn: String, val body: Map<String, Any?>, val headers: Map<String, String>)

class Purchase(
    val id: String, val userId: String, val productId: String, val receipt: String, val store: String,
    val source: String, val purchasedAt: Instant, var expiresAt: Instant?, val isTrial: Boolean,
    val willRenew: Boolean, val body: Map<String, Any?>,
) {
    fun isActive(now: Instant) = expiresAt?.isAfter(now) ?: true
}

class Checkout(
    val id: String, val token: String, val sessionId: String, val userId: String, val productId: String,
    val expiresAt: Instant, var completed: Boolean = false, var redeemedBy: Purchase? = null,
)

class PendingAction(
    val id: String, val userId: String, val type: String, val config: Map<String, Any?>,
    var result: String? = null, var metadata: Map<String, Any?>? = null,
)

fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(16)

/** Whole seconds with a literal Z, the only form SubscriptionManager parses. */
fun iso(t: Instant?) = t?.truncatedTo(ChronoUnit.SECONDS)?.toString()

@Suppress("UNCHECKED_CAST")
class BackendState(val catalog: Map<String, Any?>) {
    var now: () -> Instant = Instant::now
    var checkoutTtl: Duration = Duration.ofHours(1)
    var lastUser: String? = null
    val customers = LinkedHashMap<String, Customer>()
    val checkouts = LinkedHashMap<String, Checkout>()
    val actions = LinkedHashMap<String, PendingAction>()
    val log = mutableListOf<Call>()
    private val records = HashMap<String, MutableList<Map<String, Any?>>>()

    val products get() = catalog["products"] as? Map<String, Map<String, Any?>> ?: emptyMap()
    val offerings get() = catalog["offerings"] as? List<Map<String, Any?>> ?: emptyList()
    val paywalls get() = catalog["paywalls"] as? List<Map<String, Any?>> ?: emptyList()
    val placements get() = catalog["placements"] as? Map<String, Map<String, Any?>> ?: emptyMap()
    val entitlementMap get() = catalog["entitlement_map"] as? Map<String, List<String>> ?: emptyMap()

    inner class Customer(val userId: String) {
        val attributes = LinkedHashMap<String, Any?>()
        val attribution = LinkedHashMap<String, Any?>()
        val devices = mutableListOf<Map<String, Any?>>()
        val purchases = mutableListOf<Purchase>()

        fun activePurchases() = purchases.filter { it.isActive(now()) }
        fun activeEntitlements() = activePurchases().flatMap { entitlementsOf(it.productId) }.toSet()
        fun hasEntitlement(id: String) = synchronized(this@BackendState) { id in activeEntitlements() }
    }

    fun customer(userId: String): Customer? = synchronized(this) { customers[userId] }
    fun customerFor(userId: String): Customer = customers.getOrPut(userId) { Customer(userId) }.also { lastUser = userId }
    fun currentCustomer(userId: String?): Customer? = (userId ?: lastUser)?.let { customerFor(it) }
    fun calls(fn: String) = synchronized(this) { log.filter { it.fn == fn }.map { it.body } }
    fun records(kind: String) = synchronized(this) { records.getOrPut(kind) { mutableListOf() } }
    fun store(kind: String, item: Map<String, Any?>) = (item + ("received_at" to iso(now()))).also { records(kind) += it }

    fun product(id: String?): Map<String, Any?>? =
        products[id] ?: products.values.firstOrNull { id != null && it["provider_product_id"] == id }
    fun productId(p: Map<String, Any?>) = products.entries.first { it.value === p }.key
    fun entitlementsOf(productId: String) = entitlementMap[productId] ?: emptyList()
    private fun sameGroup(a: String, b: String) = a == b || entitlementsOf(a).any { it in entitlementsOf(b) }

    fun expiry(from: Instant, period: String?): Instant? =
        period?.let { from.atOffset(ZoneOffset.UTC).plus(Period.parse(it)).toInstant() }

    /** Trial eligibility of [productId] for [c]: `{is_eligible, trial_period_days, reason}`. */
    fun trialEligibility(c: Customer?, productId: String): Map<String, Any?> {
        val days = (product(productId)?.get("trial_period_days") as? Number)?.toInt()
        val related = c?.purchases.orEmpty().filter { sameGroup(it.productId, productId) }
        val reason = when {
            product(productId) == null || days == null || days <= 0 -> "no_trial_available"
            related.any { it.isActive(now()) } -> "active_subscription"
            related.isNotEmpty() -> "already_used"
            else -> null
        }
        return mapOf("is_eligible" to (reason == null), "trial_period_days" to days, "reason" to reason)
    }

    /**
     * Stores a purchase and so grants the entitlements the catalog maps its product to; a second
     * post of the same receipt for the same user returns the first purchase.
     */
    fun recordPurchase(
        userId: String, productId: String, receipt: String = newId("rcpt"), store: String = "play_store",
        source: String = "INTERNAL", body: Map<String, Any?> = emptyMap(),
        trial: Boolean? = null,
    ): Purchase = synchronized(this) {
        val c = customerFor(userId)
        c.purchases.firstOrNull { it.receipt == receipt }?.let { return it }
        val p = product(productId) ?: throw HttpError(404, "PRODUCT_NOT_FOUND", "Unknown product: $productId")
        val pid = productId(p)
        val period = p["subscription_period"] as? String
        val eligible = trialEligibility(c, pid)
        if (trial == true && eligible["is_eligible"] != true) {
            throw HttpError(403, "TRIAL_INELIGIBLE", "Not eligible for a trial of $pid")
        }
        val isTrial = period != null && (trial ?: (eligible["is_eligible"] == true))
        val start = now()
        val renewal = body["renewal_info"] as? Map<String, Any?>
        Purchase(
            newId("pur"), userId, pid, receipt, store, source, start,
            if (isTrial) start.plus(Duration.ofDays((p["trial_period_days"] as Number).toLong())) else expiry(start, period),
            isTrial, period != null && renewal?.get("will_auto_renew") != false, body,
        ).also { c.purchases += it }
    }

    /** The customer as `get-customer-info` reports it. */
    fun customerInfo(c: Customer, isNew: Boolean): Map<String, Any?> {
        val now = now()
        val byEntitlement = LinkedHashMap<String, MutableList<Purchase>>()
        c.purchases.forEach { p -> entitlementsOf(p.productId).forEach { byEntitlement.getOrPut(it) { mutableListOf() } += p } }
        val names = catalog["entitlements"] as? Map<String, Map<String, Any?>>
        val entitlements = byEntitlement.map { (id, ps) ->
            val active = ps.filter { it.isActive(now) }
            val best = active.ifEmpty { ps }.maxBy { it.expiresAt ?: Instant.MAX }
            mapOf(
                "identifier" to id, "isActive" to active.isNotEmpty(), "expiresAt" to iso(best.expiresAt),
                "store" to best.store, "grantedAt" to iso(ps.minOf { it.purchasedAt }),
                "displayName" to names?.get(id)?.get("display_name"), "willRenew" to (active.isNotEmpty() && best.willRenew),
                "isLifetime" to (best.expiresAt == null), "state" to if (active.isEmpty()) "expired" else if (best.isTrial) "trial" else "active",
                "productIds" to ps.map { it.productId }.distinct(), "startsAt" to iso(best.purchasedAt),
                "latestProductId" to ps.maxBy { it.purchasedAt }.productId,
            )
        }
        val subs = c.purchases.filter { product(it.productId)?.get("subscription_period") != null }
        val activeSubs = subs.filter { it.isActive(now) }
        return mapOf(
            "userId" to c.userId, "originalAppUserId" to c.userId, "isNewUser" to isNew,
            "activeSubscriptions" to activeSubs.map { it.productId }.distinct(),
            "entitlements" to entitlements, "productEntitlementMapping" to entitlementMap,
            "attributes" to c.attributes, "attribution" to c.attribution,
            "isInTrial" to activeSubs.any { it.isTrial },
            "isInGracePeriod" to activeSubs.any { (it.body["renewal_info"] as? Map<*, *>)?.get("is_in_grace_period") == true },
            "hasExpiredSubscription" to (activeSubs.isEmpty() && subs.isNotEmpty()),
            "isPaused" to false, "appearance" to c.attributes["appearance"],
        )
    }

    fun queueAction(userId: String, type: String, config: Map<String, Any?>): String = synchronized(this) {
        customerFor(userId)
        PendingAction(newId("act"), userId, type, config).also { actions[it.id] = it }.id
    }

    /** The paywall that [key] names: a paywall id or identifier, a placement or an offering. */
    fun paywall(key: String?): Map<String, Any?>? {
        key ?: return null
        paywalls.firstOrNull { it["id"] == key || it["identifier"] == key }?.let { return it }
        val viaPlacement = placements[key]?.get("paywall_id")
        val viaOffering = offerings.firstOrNull { it["id"] == key || it["identifier"] == key }?.get("paywall_id")
        return (viaPlacement ?: viaOffering)?.let { id -> paywalls.firstOrNull { it["id"] == id } }
    }
}
