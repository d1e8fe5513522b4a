/*
 * The stub backend's routes: one handler per backend call the SDK makes, each computing its
 * reply from the request and BackendState.
 */
package io.selrator.stubs.backend

import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

@Suppress("UNCHECKED_CAST")
fun coreRoutes(s: BackendServer) {
    val st = s.state
    fun Request.user(vararg keys: String) = keys.firstNotNullOfOrNull { str(it)?.takeIf(String::isNotEmpty) }
    fun Request.customer(vararg keys: String) = st.customerFor(user(*keys) ?: need(keys.first()))
    fun grantReply(p: Purchase) = mapOf(
        "success" to true, "purchase_id" to p.id, "expires_at" to iso(p.expiresAt),
        "entitlements" to st.entitlementsOf(p.productId).map { mapOf("entitlement_id" to it, "expires_at" to iso(p.expiresAt)) },
    )
    fun paywallReply(key: String?) = mapOf("data" to mapOf("paywall" to (st.paywall(key)
        ?: throw HttpError(404, "PAYWALL_NOT_FOUND", "Unknown paywall: $key"))))
    fun price(pid: String) = (st.product(pid)?.get("price_usd") as? Number)?.toDouble() ?: 0.0
    fun subscriptionOf(c: BackendState.Customer?, pid: String) = c?.activePurchases()
        ?.filter { it.expiresAt != null && st.entitlementsOf(it.productId).any { e -> e in st.entitlementsOf(pid) } }
        ?.maxByOrNull { it.purchasedAt }

    // Customers
    s.route("get-customer-info") { r ->
        val isNew = st.customers[r.need("app_user_id")] == null
        st.customerInfo(r.customer("app_user_id"), isNew)
    }
    s.route("set-customer-attributes") { r ->
        val c = r.customer("app_user_id")
        (r.body["attributes"] as? Map<String, Any?>)?.forEach { (k, v) -> if (v == null) c.attributes -= k else c.attributes[k] = v }
        mapOf("success" to true, "attributes" to c.attributes)
    }
    s.route("set-customer-attribution") { r ->
        val c = r.customer("app_user_id")
        (r.body["attribution"] as? Map<String, Any?>)?.forEach { (k, v) ->
            c.attribution[if (k == "media_source") "mediaSource" else k] = v
        }
        mapOf("success" to true, "attribution" to c.attribution)
    }
    s.route("register-device-token") { r ->
        r.customer("userId").devices += st.store("device_tokens", r.body)
        mapOf("success" to true)
    }
    s.route("set-device-identifiers") { r ->
        r.customer("user_id").devices += st.store("device_identifiers", r.body)
        mapOf("success" to true)
    }
    s.route("check-user-access") { r ->
        val id = r.user("app_user_id", "customer_id")
        val restriction = st.records("restrictions").lastOrNull { id != null && (it["app_user_id"] == id || it["customer_id"] == id) }
        if (restriction == null) mapOf("access_allowed" to true)
        else mapOf(
            "access_allowed" to false, "message" to "Access restricted: ${restriction["reason"]}",
            "restriction" to mapOf("reason" to restriction["reason"], "since" to restriction["received_at"], "message" to restriction["notes"]),
        )
    }
    s.route("restrict-user-access") { r ->
        r.need("reason")
        r.user("app_user_id", "customer_id") ?: throw HttpError(400, "MISSING_FIELD", "app_user_id or customer_id is required")
        mapOf("success" to true, "restriction" to st.store("restrictions", r.body))
    }

    // Catalog
    s.route("fetch-offering") {
        val current = st.offerings.firstOrNull { it["is_current"] == true } ?: st.offerings.firstOrNull()
        mapOf(
            "offerings" to st.offerings.map { o ->
                o + ("packages" to (o["packages"] as? List<Map<String, Any?>>).orEmpty().map { pkg ->
                    val pid = pkg["product_id"] as String
                    pkg + ("product" to (st.product(pid).orEmpty() + mapOf("play_store_product_id" to pid, "product_identifier" to pid)))
                })
            },
            "paywall" to current?.let { st.paywall(it["paywall_id"] as? String) },
        )
    }
    s.route("get-placement-offering") { r ->
        val placement = st.placements[r.need("placement_id")] ?: throw HttpError(404, "PLACEMENT_NOT_FOUND", "Unknown placement")
        mapOf("offering_id" to placement["offering_id"])
    }
    s.route("get-wall-for-placement") { r ->
        val id = r.need("placement_identifier")
        val p = st.placements[id] ?: throw HttpError(404, "PLACEMENT_NOT_FOUND", "Unknown placement: $id")
        val wall = st.paywall(p["paywall_id"] as? String)
        mapOf("data" to mapOf(
            "paywall" to wall?.filterKeys { it in setOf("id", "identifier", "name", "version") },
            "presentation" to mapOf("gated" to (p["gated"] == true), "holdout" to (p["holdout"] == true)),
            "placement" to mapOf("identifier" to id, "source" to "dashboard"),
        ))
    }
    s.route("fetch-paywall") { paywallReply(it.need("paywall_identifier")) }
    s.route("fetch-paywall-draft") { paywallReply(it.need("paywall_identifier")) }
    s.route("list-paywalls") {
        mapOf("data" to mapOf("walls" to st.paywalls.map { w ->
            w.filterKeys { it in setOf("id", "identifier", "name", "version", "published_at") } + ("has_unpublished_changes" to false)
        }))
    }
    s.route("get-preview-paywall") { r ->
        val w = st.paywalls.firstOrNull { it["preview_token"] == r.str("token") }
        if (w == null) mapOf("success" to false, "error" to "Invalid or expired preview token")
        else mapOf("success" to true, "wall" to w.filterKeys { it in setOf("id", "identifier", "name", "version") } + mapOf(
            "project" to st.catalog["project"],
            "wall_config_published" to (w["configurations"] as Map<String, Any?>)["phone_portrait"],
        ))
    }
    s.route("llm/prompts") { r ->
        val versions = (st.catalog["prompts"] as? Map<String, List<Map<String, Any?>>>)?.get(r.sub)
            ?: throw HttpError(404, "PROMPT_NOT_FOUND", "Unknown prompt: ${r.sub}")
        val wanted = r.query["version"]?.toLongOrNull()
        val v = if (wanted == null) versions.maxBy { it["version"] as Long } else versions.firstOrNull { it["version"] == wanted }
        mapOf("name" to r.sub) + (v ?: throw HttpError(404, "PROMPT_VERSION_NOT_FOUND", "No version $wanted of ${r.sub}"))
    }

    // Purchases
    s.route("process-purchase") { r ->
        grantReply(st.recordPurchase(
            r.user("app_user_id") ?: "anonymous", r.need("product_identifier"), r.need("receipt"),
            if (r.str("platform") == "android") "play_store" else r.str("platform") ?: "play_store",
            r.str("source") ?: "INTERNAL", r.body, trial = r.body["is_in_intro_offer_period"] as? Boolean,
        ))
    }
    s.route("record-external-purchase") { r ->
        val pid = r.str("product_id")?.takeIf { st.product(it) != null } ?: r.need("provider_product_id")
        val receipt = r.str("original_transaction_id") ?: r.need("transaction_id")
        grantReply(st.recordPurchase(r.customer("user_id").userId, pid, receipt, r.str("store") ?: "external", "EXTERNAL", r.body))
    }
    // A sandbox purchase is only recorded: nothing was paid, so it grants nothing.
    s.route("record-sandbox-purchase") { r -> r.need("product_id"); st.store("sandbox_purchases", r.body); mapOf("success" to true) }
    s.route("check-trial-eligibility") { st.trialEligibility(st.currentCustomer(null), it.need("product_id")) }
    s.route("check-trial-eligibility-batch") { r ->
        val c = st.currentCustomer(null)
        mapOf("eligibility" to (r.body["product_ids"] as? List<*>).orEmpty().associate { it.toString() to st.trialEligibility(c, it.toString()) })
    }
    s.route("get-subscriptions") {
        val c = st.currentCustomer(null)
        mapOf("subscriptions" to c?.activePurchases().orEmpty().filter { it.expiresAt != null }.map { p ->
            mapOf("product_id" to p.productId, "purchase_date" to iso(p.purchasedAt), "expiration_date" to iso(p.expiresAt),
                "is_auto_renewing" to p.willRenew, "is_trial" to p.isTrial, "will_renew" to p.willRenew)
        })
    }
    s.route("check-entitlement") { r ->
        mapOf("has_access" to (r.need("entitlement_id") in st.currentCustomer(null)?.activeEntitlements().orEmpty()))
    }
    s.route("check-upgrade-eligibility") { r ->
        val target = r.need("target_product_id")
        val current = subscriptionOf(st.currentCustomer(null), target)
        val credit = current?.let { remainingCredit(it, price(it.productId), st.now()) } ?: 0.0
        mapOf(
            "is_eligible" to (st.product(target)?.get("subscription_period") != null && current?.productId != target),
            "current_product_id" to current?.productId,
            "prorated_amount" to ((price(target) - credit).coerceAtLeast(0.0) * 100).roundToInt() / 100.0,
        )
    }
    s.route("upgrade-subscription") { r ->
        val newPid = r.need("new_price_id")
        val c = st.currentCustomer(r.user("app_user_id", "customer_id"))
        val behavior = r.str("proration_behavior") ?: "create_prorations"
        fun fail(msg: String) = mapOf("success" to false, "error_message" to msg, "error" to msg)
        if (st.product(newPid)?.get("subscription_period") == null) return@route fail("Unknown subscription price: $newPid")
        val current = subscriptionOf(c, newPid) ?: return@route fail("No active subscription to change")
        if (current.productId == newPid) return@route fail("Already subscribed to $newPid")
        val credit = if (behavior == "none") 0.0 else remainingCredit(current, price(current.productId), st.now())
        val charge = if (behavior == "none") 0.0 else price(newPid)
        val immediate = ((charge - credit).coerceAtLeast(0.0) * 100).roundToInt()
        if (r.body["preview"] == true) return@route mapOf("success" to true, "preview" to mapOf(
            "current_price_id" to current.productId, "new_price_id" to newPid, "immediate_amount_cents" to immediate,
            "formatted_immediate_amount" to "$%.2f".format(immediate / 100.0), "prorated_credit_cents" to (credit * 100).roundToInt(),
            "prorated_charge_cents" to (charge * 100).roundToInt(), "next_billing_date" to iso(current.expiresAt),
            "currency" to "usd", "is_upgrade" to (price(newPid) > price(current.productId)),
        ))
        current.expiresAt = st.now()
        val p = st.recordPurchase(c!!.userId, newPid, newId("upg"), current.store, "UPGRADE", r.body, trial = false)
        st.store("upgrades", r.body + ("purchase_id" to p.id))
        mapOf(
            "success" to true, "subscription_id" to p.id, "upgrade_type" to if (price(newPid) > price(current.productId)) "upgrade" else "downgrade",
            "old_price_id" to current.productId, "new_price_id" to newPid, "current_period_start" to iso(p.purchasedAt),
            "current_period_end" to iso(p.expiresAt), "proration_behavior" to behavior, "error_message" to null,
        )
    }

    // Web checkout
    s.route("create-app-to-web-checkout") { r ->
        val userId = r.customer("app_user_id").userId
        val pid = r.need("product_id")
        st.product(pid) ?: throw HttpError(404, "PRODUCT_NOT_FOUND", "Unknown product: $pid")
        val ch = Checkout(newId("chk"), newId("rdm"), newId("cs"), userId, pid, st.now().plus(st.checkoutTtl))
        st.checkouts[ch.token] = ch
        mapOf("checkout_url" to "${r.baseUrl}/checkout/${ch.id}", "redemption_token" to ch.token,
            "session_id" to ch.sessionId, "pending_checkout_id" to ch.id)
    }
    s.route("checkout") { r ->
        val ch = st.checkouts.values.firstOrNull { it.id == r.sub.substringBefore('/') }
            ?: return@route Reply(404, "<p>Unknown checkout</p>")
        val p = st.product(ch.productId).orEmpty()
        when {
            !r.sub.endsWith("/complete") -> Reply(200, "<h1>${p["display_name"]}</h1><p>${p["display_price_string"]}</p>" +
                "<form method=\"post\" action=\"/checkout/${ch.id}/complete\"><button>Pay</button></form>")
            st.now().isAfter(ch.expiresAt) -> Reply(410, "<p>Checkout expired</p>")
            // No payment provider here: the payment is refused, the checkout stays not completed
            // and the browser goes back to the app with the cancel link.
            else -> Reply(302, "<p>Payment refused</p><a href=\"selrator://checkout/cancel\">Return to the app</a>",
                location = "selrator://checkout/cancel")
        }
    }
    s.route("redeem-purchase") { r ->
        val ch = st.checkouts[r.str("token")]
        val failure = when {
            ch == null -> "Invalid redemption token"
            ch.redeemedBy != null -> "This purchase has already been redeemed"
            ch.userId != r.str("app_user_id") -> "This purchase does not belong to this user"
            st.now().isAfter(ch.expiresAt) -> "Redemption token has expired"
            !ch.completed -> "Checkout is not completed yet"
            else -> null
        }
        if (failure != null) return@route mapOf("success" to false, "error" to failure)
        val p = st.recordPurchase(ch!!.userId, ch.productId, ch.token, "web", "WEB", r.body)
        ch.redeemedBy = p
        grantReply(p)
    }

    // Journeys
    s.route("check-pending-actions") { r ->
        val userId = r.customer("customer_id").userId
        mapOf("actions" to st.actions.values.filter { it.userId == userId && it.result == null }
            .map { mapOf("id" to it.id, "action_type" to it.type, "action_config" to it.config) })
    }
    s.route("queue-pending-action") { r ->
        mapOf("id" to st.queueAction(r.customer("customer_id").userId, r.need("action_type"),
            r.body["action_config"] as? Map<String, Any?> ?: emptyMap()))
    }
    s.route("complete-pending-action") { r ->
        val a = st.actions[r.need("action_id")] ?: throw HttpError(404, "ACTION_NOT_FOUND", "Unknown action")
        a.result = r.need("result")
        a.metadata = r.body["metadata"] as? Map<String, Any?>
        mapOf("success" to true)
    }

    // Records: POST stores, GET reads back
    mapOf("groups" to "groups", "errors" to "errors", "feedback" to "feedback", "llm/trace" to "llm_trace",
        "track-notification-action" to "notification_actions").forEach { (fn, kind) ->
        s.route(fn) { r ->
            if (r.method == "GET") mapOf("items" to st.records(kind))
            else mapOf("success" to true, "id" to newId(kind).also { st.store(kind, r.body + ("id" to it)) })
        }
    }
    s.route("execute-paywall-action") { r ->
        val key = r.str("idempotency_key")
        st.records("executed_actions").lastOrNull { key != null && it["idempotency_key"] == key }
            ?: st.store("executed_actions", r.body + mapOf("success" to true, "execution_id" to newId("exe")))
    }
}

/** Unused value of the current period, for proration. */
private fun remainingCredit(p: Purchase, price: Double, now: Instant): Double {
    val end = p.expiresAt ?: return 0.0
    if (p.isTrial) return 0.0
    val total = Duration.between(p.purchasedAt, end).toMillis().toDouble()
    return price * (Duration.between(now, end).toMillis().coerceAtLeast(0) / total)
}
