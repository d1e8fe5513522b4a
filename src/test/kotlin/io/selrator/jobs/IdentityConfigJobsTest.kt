/* Jobs A.1–A.3, A.5 and C.13: set up, identity, consent, reset and caches, offerings. */
package io.selrator.jobs

import android.app.Activity
import io.selrator.core.ConfigurationStatus
import io.selrator.core.PresentationResult
import io.selrator.core.SelraTor
import io.selrator.managers.PlacementResult
import io.selrator.testing.SdkTest
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Tests run on an SDK the SdkTest harness has configured, except where they reset it. They check
 * identity, consent and caching both through the facade and through the stub backend's call log.
 * The anonymous id is read straight from the identity preferences, so its lifetime can be compared
 * with appUserId across logIn, logOut and reset. Call counts from state.calls show when a cache
 * answered and when a request went out. A Recorder serves either as module, to observe identify,
 * resetIdentity, clearCache and reset, or as delegate, to observe analytics events.
 */
class IdentityConfigJobsTest : SdkTest() {
    private val rec = Recorder()
    /**
     * Returns null once reset has cleared the stored anonymous id.
     */
    private fun anonId() = context.getSharedPreferences("selrator_identity", 0).getString("anonymous_user_id", null)

    @Test fun configureWarmsOfferingsAndKeepsAnAnonymousId() {
        assertEquals(ConfigurationStatus.Configured, SelraTor.configurationStatus.value)
        // Configure also stores the API key in the worker preferences. ReceiptQueueTest relies on
        // these to let the receipt worker rebuild its client when no SDK is live.
        assertEquals(API_KEY, context.getSharedPreferences("selrator_worker_prefs", 0).getString("api_key", null))
        assertTrue(SelraTor.isAnonymous())
        assertEquals(anonId(), SelraTor.appUserId)
        // Offerings are warmed in the background after configure, so the test waits for
        // currentOffering before it counts calls.
        waitUntil { SelraTor.currentOffering != null }
        assertEquals("default", SelraTor.currentOffering!!.identifier)
        // Warmed offerings are served from the cache; a forced refresh goes out again.
        await { SelraTor.getOfferings() }.getOrThrow()
        // A single fetch-offering call so far, the warmup's: getOfferings was answered from the
        // warmed cache.
        assertEquals(1, state.calls("fetch-offering").size)
        await { SelraTor.getOfferings(forceRefresh = true) }.getOrThrow()
        assertEquals(2, state.calls("fetch-offering").size)
    }

    @Test fun logInIdentifySwitchUserAndLogOut() {
        SelraTor.use(rec)
        val anon = SelraTor.appUserId
        val login = await { SelraTor.logIn("u1") }.getOrThrow()
        // A first login of u1 on a fresh stub backend reports isNewUser.
        assertTrue(login.isNewUser)
        assertEquals("u1", SelraTor.customerInfo.value!!.userId)
        assertFalse(SelraTor.isAnonymous())
        await { SelraTor.identify("u2") }.getOrThrow()
        // identify leads to a background check-pending-actions call for the new customer, which is
        // polled here before switching user again.
        waitUntil { state.calls("check-pending-actions").any { it["customer_id"] == "u2" } }
        assertEquals("u3", await { SelraTor.switchUser("u3") }.getOrThrow().userId)
        assertEquals("u3", SelraTor.appUserId)
        SelraTor.logOut()
        // logOut restores the anonymous id from before logIn rather than minting a new one, and it
        // clears the customer info.
        assertEquals(anon, SelraTor.appUserId)
        assertTrue(SelraTor.isAnonymous())
        assertNull(SelraTor.customerInfo.value)
        assertTrue(rec.log.containsAll(listOf("identify u1", "identify u2", "resetIdentity")))
    }

    @Test fun consentGatesSettersAndEventsAndTravelsAsAHeader() {
        SelraTor.delegate = rec
        await { SelraTor.logIn("u1") }.getOrThrow()
        // With consent required but not given, attribution setters fail and events stop before
        // they reach the delegate or the backend.
        SelraTor.setConsentRequired(true)
        assertFalse(SelraTor.hasConsent())
        assertTrue(await { SelraTor.setAdjustId("adj-1") }.isFailure)
        SelraTor.trackEvent("blocked")
        assertTrue(state.calls("set-customer-attribution").isEmpty())
        assertFalse(rec.has("event blocked"))

        SelraTor.setConsentGiven(true)
        await { SelraTor.setAdjustId("adj-1") }.getOrThrow()
        assertEquals("adj-1", state.customer("u1")!!.attribution["adjustId"])
        // The consent state travels as a base64-encoded JSON header on the attribution request.
        // Once consent is given, its purposes include analytics and survey.
        val header = synchronized(state) { state.log.last { it.fn == "set-customer-attribution" }.headers["x-selrator-consent"]!! }
        val purposes = JSONObject(String(Base64.getDecoder().decode(header))).getJSONObject("purposes")
        assertTrue(purposes.getBoolean("analytics") && purposes.getBoolean("survey"))
        SelraTor.trackEvent("allowed")
        assertTrue(rec.has("event allowed"))
    }

    @Test fun clearCacheRefetchesAndResetForgetsEverything() {
        SelraTor.use(rec)
        // A lambda, so the count is taken fresh each time it is called.
        val fetches = { state.calls("fetch-paywall").size }
        await { SelraTor.fetchPaywall("pw_main") }.getOrThrow()
        val before = fetches()
        await { SelraTor.fetchPaywall("pw_main") }.getOrThrow()
        // The second fetch is answered from the cache, so the count is unchanged.
        assertEquals(before, fetches())
        SelraTor.clearCache()
        assertTrue(rec.has("clearCache"))
        await { SelraTor.fetchPaywall("pw_main") }.getOrThrow()
        // After clearCache the same fetch goes out again, and the module's clearCache was also
        // called.
        assertEquals(before + 1, fetches())

        val anon = SelraTor.appUserId
        SelraTor.setConsentRequired(true)
        // reset returns the status to Pending, drops the config and the stored anonymous id, lifts
        // the consent requirement and removes modules. Configuring again therefore mints a new
        // anonymous id.
        SelraTor.reset()
        assertEquals(ConfigurationStatus.Pending, SelraTor.configurationStatus.value)
        assertNull(SelraTor.getConfig())
        assertNull(anonId())
        assertTrue(SelraTor.hasConsent())
        assertTrue(rec.has("reset") && SelraTor.getModules().isEmpty())
        configure()
        assertNotEquals(anon, SelraTor.appUserId)
    }

    @Test fun callsBeforeConfigureFailSoftly() {
        SelraTor.reset()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Before configure, getInstance and fetchPaywall throw, while the presentation, placement
        // and prompt calls report failure through their result or their handler instead.
        assertTrue(runCatching { SelraTor.getInstance() }.isFailure)
        assertTrue(runCatching { await { SelraTor.fetchPaywall("pw_main") } }.exceptionOrNull() is IllegalStateException)
        assertFalse(await { SelraTor.presentPaywall("pw_main", activity, handler = rec.handler()) })
        assertTrue(rec.has("h.error SelraTor SDK not configured."))
        assertFalse(SelraTor.isPaywallPresented)
        var placement: PlacementResult? = null
        // The placement callback still runs, carrying an Error, so the caller is not left waiting.
        await { SelraTor.register("onboarding", activity) { placement = it } }
        assertTrue(placement is PlacementResult.Error)
        assertTrue(await { SelraTor.getPresentationResult("onboarding") } is PresentationResult.Error)
        assertNull(await { SelraTor.fetchPrompt("greeting") })
    }
}
