/* Jobs B.6–B.9 and C.10–C.12: present, fetch, preload, UI state, placements and gating. */
package io.selrator.jobs

import android.app.Activity
import android.app.AlertDialog
import io.selrator.core.InterfaceStyle
import io.selrator.core.PresentationResult
import io.selrator.core.SelraTor
import io.selrator.core.models.PaywallOverrides
import io.selrator.core.models.PaywallPresentationStyle
import io.selrator.core.theme.SelraTorThemeStore
import io.selrator.managers.PlacementResult
import io.selrator.stubs.renderer.PlainPaywallRenderer
import io.selrator.testing.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Each test presents, fetches or gates paywalls through the facade and compares the ordered log
 * kept by the Recorder acting as delegate and presentation handler. Paywalls are shown in one of
 * two ways. The PlainPaywallRenderer module opens a dialog that closeDialog shuts through its
 * negative button. A recording presenter replaces the placement manager's presenter and finishes
 * with whatever outcome holds. Because outcome is mutable, one presenter can answer differently
 * across calls. The placement ids refer to placements on the stub backend: premium_feature leads
 * to pw_main, holdout_test is a holdout, and no_such_placement is unknown.
 */
class PaywallJobsTest : SdkTest() {
    private val rec = Recorder()
    private val shown = mutableListOf<String>()
    private var outcome: PlacementResult? = PlacementResult.Dismissed
    /**
     * Built at construction, so every test already has a started activity to present on.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The delegate's log, less the warmup's analytics events. */
    private fun seen() = synchronized(rec.log) { rec.log.filter { it != "event product_unavailable" } }

    /** A presenter that records the paywall and ends with [outcome] (null: stays open). */
    private fun recordingPresenter() {
        // Reads the container with !!, so this depends on the harness having configured the SDK
        // first.
        SelraTor.getDependencyContainer()!!.placementManager.paywallPresenter =
            { _, id, _, done -> shown += id; outcome?.let(done) }
    }

    private fun closeDialog() {
        // The renderer's AlertDialog appears asynchronously, so the test waits for it and then
        // presses its negative button, which the log reports as MANUAL_CLOSE.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Lets the dismiss callbacks run before the assertions.
        idle()
    }

    @Test fun presentByIdThroughTheRendererAndClose() {
        SelraTor.use(PlainPaywallRenderer)
        SelraTor.delegate = rec
        assertTrue(await { SelraTor.presentPaywall("pw_main", activity, handler = rec.handler()) })
        assertTrue(SelraTor.isPaywallPresented)
        closeDialog()
        assertEquals(listOf("pw_main"), PlainPaywallRenderer.shown)
        assertFalse(SelraTor.isPaywallPresented)
        // The expected order: the delegate's willPresent and didPresent wrap the handler's loading
        // and present calls, and the paywall_presented event follows didPresent. On close,
        // willDismiss, the handler's dismiss and finish all come before didDismiss.
        assertEquals(listOf(
            "willPresent pw_main", "paywall_open", "h.LOADING", "h.READY", "h.present pw_main", "presented pw_main",
            "didPresent pw_main", "event paywall_presented", "willDismiss pw_main", "h.dismiss pw_main",
            "dismissed pw_main", "h.finish pw_main", "didDismiss pw_main MANUAL_CLOSE", "paywall_close",
        ), seen())
    }

    @Test fun dismissClosesThePresentedPaywallOnce() {
        outcome = null
        recordingPresenter()
        assertTrue(await { SelraTor.presentPaywall("pw_main", activity, handler = rec.handler()) })
        // The second dismiss finds nothing presented and adds no handler call.
        SelraTor.dismiss()
        SelraTor.dismiss()
        assertFalse(SelraTor.isPaywallPresented)
        assertEquals(1, rec.log.count { it == "h.dismiss pw_main" })
    }

    @Test fun failedPresentationsReportAnErrorAndShowNothing() {
        SelraTor.delegate = rec
        // pw_missing is unknown to the stub backend, and the failure also appears as a
        // paywall_presentation_failed analytics event.
        assertFalse(await { SelraTor.presentPaywall("pw_missing", activity, handler = rec.handler()) })
        assertTrue(rec.has("event paywall_presentation_failed"))
        // No renderer module: the WebView fallback is absent too.
        assertFalse(await { SelraTor.presentPaywall("pw_main", activity, handler = rec.handler()) })
        assertTrue(rec.log.any { it.startsWith("h.error Paywall presenter not configured") })
        assertFalse(SelraTor.isPaywallPresented)
        assertFalse(rec.log.any { it.startsWith("h.present") })
    }

    @Test fun presentByPlacementThroughTheRenderer() {
        SelraTor.use(PlainPaywallRenderer)
        SelraTor.delegate = rec
        // Through a placement, the handler and delegate receive the placement id rather than the
        // paywall id, and the willPresent and didPresent hooks do not appear.
        await { SelraTor.register("onboarding", activity, presentationHandler = rec.handler()) }
        closeDialog()
        assertEquals(listOf("pw_main"), PlainPaywallRenderer.shown)
        assertEquals(listOf("h.LOADING", "h.READY", "h.present onboarding", "presented onboarding",
            "h.dismiss onboarding", "h.finish onboarding", "dismissed onboarding"), seen())
        // A holdout ends dismissed without a paywall; an unknown placement is an error.
        val results = mutableListOf<PlacementResult>()
        await { SelraTor.register("holdout_test", activity) { results += it } }
        await { SelraTor.register("no_such_placement", activity) { results += it } }
        assertEquals(PlacementResult.Dismissed, results[0])
        assertTrue(results[1] is PlacementResult.Error)
        // Only the first paywall was ever rendered: the holdout and the unknown placement showed
        // nothing.
        assertEquals(1, PlainPaywallRenderer.shown.size)
    }

    @Test fun featureGateAndPresentationResult() {
        recordingPresenter()
        var unlocked = 0
        await { SelraTor.registerFeature("onboarding", activity) { unlocked++ } }
        // onboarding unlocks the feature without showing a paywall.
        assertEquals(1 to emptyList<String>(), unlocked to shown.toList())
        outcome = PlacementResult.Purchased("pro_annual")
        // A purchase on the gate's paywall unlocks and a dismissal leaves it locked, so three
        // calls give two unlocks and two paywalls.
        await { SelraTor.registerFeature("premium_feature", activity) { unlocked++ } }
        outcome = PlacementResult.Dismissed
        await { SelraTor.registerFeature("premium_feature", activity) { unlocked++ } }
        assertEquals(2 to listOf("pw_main", "pw_main"), unlocked to shown.toList())

        assertEquals(PresentationResult.Paywall, await { SelraTor.getPresentationResult("premium_feature") })
        assertEquals(PresentationResult.Holdout, await { SelraTor.getPresentationResult("holdout_test") })
        assertTrue(await { SelraTor.getPresentationResult("no_such_placement") } is PresentationResult.Error)
        await { SelraTor.logIn("u1") }.getOrThrow()
        state.recordPurchase("u1", "pro_annual")
        await { SelraTor.refreshSubscriptionStatus() }
        // After a purchase is recorded for u1 and the status is refreshed, the same placement
        // answers UserSubscribed instead of Paywall.
        assertEquals(PresentationResult.UserSubscribed, await { SelraTor.getPresentationResult("premium_feature") })
    }

    @Test fun paywallConfigWithOverridesPreviewDraftsAndList() {
        val overrides = PaywallOverrides(presentationStyle = PaywallPresentationStyle.DIALOG)
        // getPaywall keeps the overrides it is given and updates latestPaywallInfo. Its
        // identifier, main_paywall, differs from the id pw_main used to fetch it.
        val paywall = await { SelraTor.getPaywall("pw_main", overrides = overrides) }
        assertEquals(overrides, paywall.overrides)
        assertEquals("main_paywall", paywall.identifier)
        assertEquals(paywall.name, SelraTor.latestPaywallInfo!!.name)
        assertTrue(runCatching { await { SelraTor.getPaywall("pw_missing") } }.isFailure)

        val preview = await { SelraTor.fetchPreviewPaywall("preview-main") }.getOrThrow()
        assertEquals("main_paywall" to false, preview.identifier to preview.isDraft)
        assertEquals("Invalid or expired preview token", await { SelraTor.fetchPreviewPaywall("bad") }.exceptionOrNull()!!.message)
        // Drafts are not cached: two fetches give two backend calls.
        repeat(2) { assertEquals("pw_main", await { SelraTor.fetchPaywallDraft("pw_main") }.getOrThrow().id) }
        assertEquals(2, state.calls("fetch-paywall-draft").size)
        assertEquals(setOf("pw_main", "pw_web"), await { SelraTor.listPaywalls() }.getOrThrow().map { it.id }.toSet())
    }

    @Test fun preloadFillsThePaywallCache() {
        val asked = { state.calls("fetch-paywall").map { it["paywall_identifier"] } }
        // pw_missing in the middle does not stop the other preloads. The wait ends once pw_web has
        // been requested.
        SelraTor.preloadPaywalls(listOf("pw_main", "pw_missing", "pw_web"))
        waitUntil { "pw_web" in asked() }
        await { SelraTor.fetchPaywall("pw_main") }.getOrThrow()
        // The preloaded pw_main is answered from the cache, so the backend saw only one request
        // for it.
        assertEquals(1, asked().count { it == "pw_main" })
        waitUntil { SelraTor.offerings != null }
        // preloadAllPaywalls works from the offerings, so the test waits for them. Afterwards the
        // requested identifiers include default and web.
        SelraTor.preloadAllPaywalls()
        waitUntil { asked().containsAll(listOf("default", "web")) }
    }

    @Test fun themeInterfaceStyleAndSelectedProduct() {
        SelraTor.updateTheme(mapOf("primary" to "#FF0000"))
        assertEquals("#FF0000", SelraTorThemeStore.current()!!["primary"])
        SelraTor.setInterfaceStyle(InterfaceStyle.DARK)
        assertEquals(InterfaceStyle.DARK, SelraTor.interfaceStyleFlow.value)
        val seen = mutableListOf<Int>()
        lateinit var off: () -> Unit
        // The listener unsubscribes itself on its first call, so the second change is never seen,
        // although the stored index does become 0.
        off = SelraTor.onProductSelectionChange("plans") { seen += it; off() }
        SelraTor.setSelectedProductIndex("plans", 2)
        SelraTor.setSelectedProductIndex("plans", 0)
        assertEquals(listOf(2) to 0, seen to SelraTor.getSelectedProductIndex("plans"))
        SelraTor.reset()
        // reset clears the interface style and the selected indexes; updateTheme(null) below
        // empties the theme store separately.
        assertNull(SelraTor.interfaceStyle)
        assertNull(SelraTor.getSelectedProductIndex("plans"))
        SelraTor.updateTheme(null)
    }
}
