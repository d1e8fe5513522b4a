/*
 * Review timing, journey actions, notification tracking and customer-update persistence, each
 * through SelraTor against the stub backend.
 */
package io.selrator.facade

import android.app.Activity
import io.selrator.core.InterfaceStyle
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.managers.PlacementResult
import io.selrator.testing.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Each test drives the SelraTor facade from the SdkTest harness against the stub backend, then
 * reads the backend's recorded state (queued actions, stored records, customers) to check the
 * outcome. Review timing is steered by writing timestamps straight into the review-timing
 * preferences after initializeReviewTiming, so the cooldown logic sees chosen ages without any
 * waiting. Journey tests queue an action for a user on the backend, trigger its delivery with
 * identify, then poll until the action carries a result. Suspending calls go through await, and
 * work that finishes in the background is polled with waitUntil.
 */
class FacadeGapsTest : SdkTest() {
    /**
     * The journey test calls this only for its side effect: with no activity created, the queued
     * action ends as skipped with reason no_activity, as the next test expects.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test fun reviewTimingCrossesThresholdsAndCooldown() {
        SelraTor.initializeReviewTiming(context)
        val prefs = context.getSharedPreferences("selrator_review_timing", 0)
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // With the install date five days back, three recorded sessions are still not enough, and
        // one significant event is what tips shouldRequestReview to true.
        prefs.edit().putLong("installDate", now - 5 * day).commit()
        repeat(3) { assertFalse(SelraTor.shouldRequestReview()); SelraTor.recordReviewSession() }
        assertFalse(SelraTor.shouldRequestReview())
        SelraTor.recordSignificantEvent()
        assertTrue(SelraTor.shouldRequestReview())
        // A dismissal two days old blocks the request and one eight days old does not, so the
        // dismissal cooldown ends somewhere between those two ages.
        prefs.edit().putLong("lastDismissalDate", now - 2 * day).commit()
        assertFalse(SelraTor.shouldRequestReview())
        prefs.edit().putLong("lastDismissalDate", now - 8 * day).commit()
        assertTrue(SelraTor.shouldRequestReview())
        // No Play Store here: the request fails and counts nothing.
        val a = activity()
        assertFalse(await { SelraTor.requestReview(a) }.success)
        // canRequestReview reports false here while shouldRequestReview stays true, so the two
        // calls answer different questions.
        assertFalse(await { SelraTor.canRequestReview() })
        assertTrue(SelraTor.shouldRequestReview())
        // A request two days ago, not dismissed, keeps the cooldown too.
        prefs.edit().putLong("lastRequestDate", now - 2 * day).commit()
        assertFalse(SelraTor.shouldRequestReview())
    }

    @Test fun journeyPaywallPresentedAndReported() {
        val shown = mutableListOf<String>()
        // Replaces the placement manager's presenter with a lambda that records the paywall id and
        // finishes at once with Dismissed, so no UI is drawn. The backend still expects the action
        // to be reported as presented.
        SelraTor.getDependencyContainer()!!.placementManager.paywallPresenter =
            { _, id, _, done -> shown += id; done(PlacementResult.Dismissed) }
        activity()
        val id = state.queueAction("u1", "present_paywall", mapOf("paywall_id" to "pw_main"))
        await { SelraTor.identify("u1") }
        // The action is picked up in the background after identify, so the test polls the
        // backend's action record rather than asserting straight away.
        waitUntil { state.actions[id]!!.result != null }
        assertEquals("presented", state.actions[id]!!.result)
        assertEquals(listOf("pw_main"), shown)
    }

    @Test fun journeyActionWithoutActivitySkipped() {
        val id = state.queueAction("u1", "present_paywall", mapOf("paywall_id" to "pw_main"))
        await { SelraTor.identify("u1") }
        waitUntil { state.actions[id]!!.result != null }
        assertEquals("skipped", state.actions[id]!!.result)
        assertEquals("no_activity", state.actions[id]!!.metadata!!["reason"])
    }

    @Test fun notificationOpenedReachesBackend() {
        // Emitting on the event bus is enough: the three ids reach the notification_actions table
        // together with the current appUserId. This happens asynchronously, hence the wait.
        SelraTorEventBus.emit("notification_opened", mapOf("notification_id" to "n1", "treatment_id" to "t1", "action_id" to "open"))
        waitUntil { state.records("notification_actions").isNotEmpty() }
        val r = state.records("notification_actions").single()
        assertEquals(listOf("n1", "t1", "open"), listOf(r["notification_id"], r["treatment_id"], r["action_id"]))
        assertEquals(SelraTor.appUserId, r["app_user_id"])
    }

    @Test fun customerUpdatePersistedAndStyleFollowsAppearance() {
        // The stub customer's appearance attribute is set before identify, so the customer update
        // returned for u2 carries it and the interface style follows as DARK.
        state.customerFor("u2").attributes["appearance"] = "dark"
        await { SelraTor.identify("u2") }
        assertEquals(InterfaceStyle.DARK, SelraTor.interfaceStyle)
        // The updated customer info is stored as JSON under customer_info in the runtime
        // credentials preferences; only the presence of the userId field is checked.
        val saved = context.getSharedPreferences("selrator_runtime_credentials", 0).getString("customer_info", null)
        assertTrue(saved!!.contains("\"userId\":\"u2\""))
    }
}
