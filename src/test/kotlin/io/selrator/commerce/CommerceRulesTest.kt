/*
 * The rules under the commerce jobs: customer and offering cache policies, the subscription status
 * derivation, redemption outcomes, the access check failing open and a sandbox key's purchases.
 */
package io.selrator.commerce

import android.app.Activity
import io.selrator.core.PurchaseResult
import io.selrator.core.RedemptionOutcome
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorError
import io.selrator.core.SelraTorEventBus
import io.selrator.managers.CacheFetchPolicy.FETCH_CURRENT
import io.selrator.managers.CacheFetchPolicy.FROM_CACHE_ONLY
import io.selrator.managers.CacheFetchPolicy.NOT_STALE_CACHED_OR_CURRENT
import io.selrator.managers.callEdgeFunction
import io.selrator.managers.callEdgeFunctionMap
import io.selrator.managers.callEdgeFunctionMapCancellable
import io.selrator.stubs.backend.HttpError
import io.selrator.stubs.backend.Reply
import io.selrator.testing.SdkTest
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Each test drives the SDK through SelraTor's public calls, then checks the result against the
 * harness's recorded backend state, its routes and the shared preferences.
 */
class CommerceRulesTest : SdkTest() {
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Counts the get-customer-info calls the backend has recorded, so a test can compare the count
     * before and after a fetch to tell whether a cache policy went to the network.
     */
    private fun fetches() = state.calls("get-customer-info").size

    @Test fun customerCachePoliciesAndStaleness() {
        val cm = SelraTor.getDependencyContainer()!!.customerManager
        // Nothing is cached for u1 yet, so a cache-only fetch fails instead of falling back to the
        // network.
        assertTrue(await { cm.fetch("u1", FROM_CACHE_ONLY) }.isFailure)
        await { cm.fetch("u1", FETCH_CURRENT) }.getOrThrow()
        // The purchase is recorded only on the backend, so any fresh fetch would show the pro
        // entitlement while the cached copy still lacks it.
        state.recordPurchase("u1", "pro_annual")
        val n = fetches()
        assertFalse(await { cm.fetch("u1", FROM_CACHE_ONLY) }.getOrThrow().hasEntitlement("pro"))
        assertFalse(await { cm.fetch("u1", NOT_STALE_CACHED_OR_CURRENT) }.getOrThrow().hasEntitlement("pro"))
        // Both policies answered from the cache: the count of customer calls is unchanged, and
        // both answers still lack pro.
        assertEquals(n, fetches())
        // Cached-or-fetched answers from the cache and refreshes it in the background.
        assertFalse(await { cm.fetch("u1") }.getOrThrow().hasEntitlement("pro"))
        // The background refresh finishes asynchronously, so the test polls until currentCustomer
        // carries the entitlement instead of asserting at once.
        waitUntil { cm.currentCustomer!!.hasEntitlement("pro") }
        // A copy persisted over five minutes ago is stale after a restore from disk.
        context.getSharedPreferences("selrator_customer_cache", 0).edit()
            .putLong("cached_customer_time_u1", System.currentTimeMillis() - 301_000).commit()
        // The timestamp is set to 301,000 ms ago, which is five minutes plus one second. The
        // restore therefore loads a copy that is just past the limit.
        cm.restoreFromDiskForUser("u1")
        val m = fetches()
        assertTrue(await { cm.fetch("u1", NOT_STALE_CACHED_OR_CURRENT) }.getOrThrow().hasEntitlement("pro"))
        // The stale copy forces one network fetch, which is why the count grows by exactly one and
        // the answer shows pro.
        assertEquals(m + 1, fetches())
    }

    /**
     * The first forced fetch fills the cache. After that, every fetch-offering call fails with a
     * 500 response.
     */
    @Test fun offeringsServeStaleCacheOnlyWithinMaxAge() {
        val om = SelraTor.getOfferingManager()
        await { om.fetchOfferings(forceRefresh = true) }.getOrThrow()
        backend.route("fetch-offering") { throw HttpError(500, "DOWN", "down") }
        val served = mutableListOf<Any?>()
        SelraTorEventBus.subscribe("cache_stale_served") { served += it.properties["cache"] }
        // A forced refresh that fails still returns the two cached offerings and publishes one
        // cache_stale_served event tagged "offerings".
        assertEquals(2, await { om.fetchOfferings(forceRefresh = true) }.getOrThrow().size)
        assertEquals(listOf("offerings"), served)
        // Moving lastFetchTime back by maxStaleAgeMs plus 1 ms makes the cache one millisecond too
        // old, so the next failed refresh has nothing it may serve.
        om.lastFetchTime -= om.maxStaleAgeMs + 1
        assertTrue(await { om.fetchOfferings(forceRefresh = true) }.isFailure)
    }

    @Test fun statusDerivedFromCustomerInfo() {
        await { SelraTor.identify("u1") }
        // Refreshes the status from the backend first, then reads the enum's name from the status
        // flow's current value.
        fun status(): String { await { SelraTor.refreshSubscriptionStatus() }; return SelraTor.subscriptionStatus.value.name }
        assertEquals("NOT_SUBSCRIBED", status())
        state.recordPurchase("u1", "pro_monthly")
        // The test expects a trial status after a single monthly purchase, with no other purchases
        // on record.
        assertEquals("TRIAL", status())
        state.customer("u1")!!.purchases.clear()
        // The renewal_info body flags a grace period, which is what the derivation is expected to
        // report.
        state.recordPurchase("u1", "pro_annual", body = mapOf("renewal_info" to mapOf("is_in_grace_period" to true)))
        assertEquals("GRACE_PERIOD", status())
        state.recordPurchase("u1", "pro_lifetime")
        // removeAt(0) drops the first recorded purchase, the annual one in its grace period, so
        // only the lifetime purchase is left.
        state.customer("u1")!!.purchases.removeAt(0)
        assertEquals("ACTIVE", status())
        state.customer("u1")!!.purchases.clear()
        state.recordPurchase("u1", "pro_annual")
        // Moves the backend clock 400 days forward, so the annual purchase reads as lapsed.
        state.now = { Instant.now().plus(Duration.ofDays(400)) }
        assertEquals("EXPIRED", status())
        // The derived status is also persisted under last_subscription_status in the selrator_sdk
        // preferences.
        assertEquals("EXPIRED", context.getSharedPreferences("selrator_sdk", 0).getString("last_subscription_status", null))
    }

    @Test fun redemptionOutcomes() {
        val a = activity()
        fun paid(user: String) = await { SelraTor.purchaseViaWeb(a, "pro_web_monthly", user) }.getOrThrow()
            .redemptionToken.also { state.checkouts[it]!!.completed = true }
        fun redeem(token: String, user: String = "u1") = await { SelraTor.redeemAndNotify(token, user) }
        val t = paid("u1")
        assertTrue(redeem(t) is RedemptionOutcome.Success)
        // A second redemption of the same token is reported as AlreadyRedeemed, not as Success
        // again.
        assertEquals(RedemptionOutcome.AlreadyRedeemed, redeem(t))
        // The token is bought for u1 but redeemed for u2.
        assertEquals(RedemptionOutcome.UserMismatch, redeem(paid("u1"), "u2"))
        assertEquals(RedemptionOutcome.Invalid, redeem("no-such-token"))
        val late = paid("u1")
        // Two hours on the backend clock separate the purchase from the redemption, and the token
        // is then expected to come back Expired.
        state.now = { Instant.now().plus(Duration.ofHours(2)) }
        assertEquals(RedemptionOutcome.Expired, redeem(late))
    }

    @Test fun accessCheckFailsOpen() {
        await { SelraTor.identify("u1") }
        backend.route("check-user-access") { throw HttpError(500, "DOWN", "down") }
        // The backend returns a 500, yet the access check reports access as allowed rather than
        // failing.
        assertTrue(await { SelraTor.checkUserAccess() }.getOrThrow().accessAllowed)
        // initializeWithUser returns a pair whose second element is the access result, and it
        // fails open the same way.
        assertTrue(await { SelraTor.initializeWithUser("u1") }.second.accessAllowed)
        // A reply that is not JSON is a failed call, in the client and in each edge-call helper.
        backend.route("check-user-access") { Reply(200, "", "application/json") }
        assertTrue(await { SelraTor.checkUserAccess() }.getOrThrow().accessAllowed)
        val api = SelraTor.getDependencyContainer()!!.apiClient
        val fn = "check-user-access"
        // Three edge-call helpers hit the same function; each must turn the empty JSON-typed body
        // into a failure instead of returning an empty map.
        val helpers = listOf<suspend () -> Result<*>>(
            { callEdgeFunctionMapCancellable(emptyMap(), api, fn) },
            { api.callEdgeFunctionMap(emptyMap(), fn) },
            { api.callEdgeFunction<Map<String, Any?>>(emptyMap(), fn) },
        )
        assertTrue(helpers.all { await { it() }.isFailure })
    }

    @Test fun sandboxKeyTurnsMissingProductIntoSandboxPurchase() {
        // The store answers every purchase with ProductNotFoundError, so any success can only come
        // from the sandbox path.
        val store = TestStore { state }.apply { answer = PurchaseResult.Failed(SelraTorError.ProductNotFoundError("pro_annual")) }
        // The same purchase runs once with the regular key and once with a key that has the test
        // prefix. Each run resets and reconfigures the SDK so that only the key differs.
        for (key in listOf(API_KEY, "bd_public_test_k")) {
            SelraTor.reset()
            SelraTor.configure(context, key, SelraTorConfig(key), store)
            await { SelraTor.identify("u1") }
            val a = activity()
            val result = await { SelraTor.purchase(a, "pro_annual") }
            // With the regular key the store's failure passes through. With the test-prefixed key
            // it becomes a Purchased result.
            assertTrue(if (key == API_KEY) result is PurchaseResult.Failed else result is PurchaseResult.Purchased)
        }
        // The sandbox record is written asynchronously, hence the wait.
        waitUntil { state.records("sandbox_purchases").isNotEmpty() }
        assertEquals("pro_annual", state.records("sandbox_purchases").single()["product_id"])
        // Exactly one sandbox record exists, for pro_annual, and it grants no backend entitlement.
        assertFalse(state.customer("u1")!!.hasEntitlement("pro"))
    }
}
