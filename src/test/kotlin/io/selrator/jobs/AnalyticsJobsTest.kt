/* Jobs G.27–G.30: analytics and groups, diagnostics, events to the delegate, modules. */
package io.selrator.jobs

import android.app.Activity
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.testing.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Tests register a Recorder as module, as delegate or as both, then check what reaches it and what
 * the stub backend stores. Logging is on in the config, so log lines also flow to the delegate;
 * that is why calls() filters them out, along with the warmup's product_unavailable event. Group,
 * exception, feedback and trace calls are each checked in two places: the recorder's tracked
 * analytics events and the backend's tables.
 */
class AnalyticsJobsTest : SdkTest() {
    private val rec = Recorder()
    override fun config() = SelraTorConfig(API_KEY, enableLogging = true)
    /**
     * Reads under the list's own lock, because the synchronized list is appended from background
     * threads while the test iterates it.
     */
    private fun calls() = synchronized(rec.log) { rec.log.filterNot { it.startsWith("log ") || it == "event product_unavailable" } }
    /**
     * Returns the latest tracked event with that name, or null until it arrives, which makes it
     * usable as a waitUntil condition.
     */
    private fun tracked(name: String) = synchronized(rec.tracked) { rec.tracked.lastOrNull { it.name == name } }

    @Test fun eventsAndGroupsReachTheModuleTheDelegateAndTheBackend() {
        SelraTor.use(rec)
        SelraTor.delegate = rec
        // Registering a module on an SDK that is already configured calls configure and then
        // onAllModulesReady on it straight away, in that order.
        assertEquals(listOf("configure", "ready"), calls())
        SelraTor.group("company", "acme", mapOf("plan" to "team"))
        // $groupidentify is the event the group call tracks. Once it reaches the module, the
        // backend groups table is expected to hold the single row checked next.
        waitUntil { tracked("\$groupidentify") != null }
        val group = state.records("groups").single()
        assertEquals(listOf("company", "acme", mapOf("plan" to "team")), listOf(group["group_type"], group["group_key"], group["properties"]))

        SelraTor.trackEvent("tapped", mapOf("button" to "buy"))
        // The later event carries the group: $group_0 holds the group key and $groups maps the
        // group type to that key.
        val event = tracked("tapped")!!.properties
        assertEquals(listOf("buy", "acme", mapOf("company" to "acme")), listOf(event["button"], event["\$group_0"], event["\$groups"]))
        assertTrue(rec.has("event tapped"))
        SelraTor.flushAnalytics()
        assertTrue(rec.has("flush"))
    }

    @Test fun exceptionsFeedbackTracesAndPromptsAreStored() {
        // This test starts from an unconfigured SDK so the module is in place before configure,
        // and the module still sees configure followed by ready.
        SelraTor.reset()
        SelraTor.use(rec)
        configure()
        assertEquals(listOf("configure", "ready"), calls())
        SelraTor.captureException(IllegalStateException("boom"), mapOf("screen" to "home"))
        SelraTor.captureFeedback("a@b.example", "bug", "It crashed")
        SelraTor.traceLLM(mapOf("model" to "m1", "latency_ms" to 12))
        // The three calls complete in the background. Waiting for all of them before reading keeps
        // the single() checks from racing.
        waitUntil { tracked("\$exception") != null && tracked("\$feedback_submitted") != null && state.records("llm_trace").isNotEmpty() }
        val error = state.records("errors").single()
        assertEquals(listOf("IllegalStateException", "boom", mapOf("screen" to "home")), listOf(error["error_name"], error["message"], error["properties"]))
        assertTrue((error["stack_trace"] as List<*>).isNotEmpty())
        assertEquals("home", tracked("\$exception")!!.properties["screen"])
        assertEquals("It crashed", state.records("feedback").single()["message"])
        assertEquals("m1", state.records("llm_trace").single()["model"])

        // Without a version the stub returns the prompt at version 2, asking for version 1 returns
        // that one, and an unknown name gives null rather than an error.
        assertEquals(2, (await { SelraTor.fetchPrompt("greeting") }!!["version"] as Number).toInt())
        assertEquals(1, (await { SelraTor.fetchPrompt("greeting", 1) }!!["version"] as Number).toInt())
        assertNull(await { SelraTor.fetchPrompt("no_such_prompt") })
    }

    @Test fun busEventsAndLogsReachTheDelegate() {
        SelraTor.delegate = rec
        SelraTorEventBus.emit("purchase_completed", mapOf("productId" to "pro_annual", "transactionId" to "t1"))
        // A completed event without productId produces no delegate call, so six emits give five
        // expected entries.
        SelraTorEventBus.emit("purchase_completed", mapOf("transactionId" to "no-product"))
        SelraTorEventBus.emit("purchase_failed", mapOf("productId" to "pro_annual", "error" to "declined"))
        SelraTorEventBus.emit("purchase_cancelled", mapOf("productId" to "pro_annual"))
        // transactionIds reaches the delegate as a RestoreResult.Restored with one item per id,
        // which Recorder prints as a list.
        SelraTorEventBus.emit("purchase_restored", mapOf("transactionIds" to listOf("t2")))
        SelraTorEventBus.emit("purchase_deferred", mapOf("productId" to "pro_monthly"))
        assertEquals(listOf("completed pro_annual t1", "failed pro_annual declined", "cancelled pro_annual",
            "restored [t2]", "deferred pro_monthly"), calls())

        // An unknown placement is only logged, and the log reaches the delegate.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        await { SelraTor.registerFeature("no_such_placement", activity) { rec.log += "unlocked" } }
        assertTrue(rec.has("log WARN Placement registerFeature('no_such_placement') could not resolve the placement"))
        // The feature block stays locked when the placement cannot be resolved.
        assertTrue(!rec.has("unlocked"))
    }
}
