/*
 * Drives the example activity to the paywall, taps its positive button and checks that the flow
 * ends unpaid. One stub backend is started for the whole class. Its URL goes through a system
 * property that the app reads in onCreate, so the property must be set before Robolectric builds
 * the application.
 */
package io.selrator.example

import android.app.AlertDialog
import android.os.Looper
import io.selrator.core.SelraTor
import io.selrator.core.SubscriptionStatus
import io.selrator.stubs.backend.BackendServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the example app under Robolectric against the stub backend and prints what happens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    companion object {
        private lateinit var backend: BackendServer

        @JvmStatic @BeforeClass fun startBackend() {
            backend = BackendServer()
            System.setProperty("example.backend", backend.url)
        }

        @JvmStatic @AfterClass fun stopBackend() = backend.stop()
    }

    @Test fun run() {
        println("stub backend on ${backend.url}")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var printed = 0
        // Polls until done is true and fails after 30 seconds. Each round idles the main looper so
        // posted coroutine work runs, then prints only the log lines not printed before, counted
        // by printed.
        fun waitFor(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                activity.log.text.lines().filter { it.isNotEmpty() }.drop(printed).forEach { println(it); printed++ }
            }
        }
        waitFor("the paywall") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("paywall dialog: ${shadowOf(dialog).title} ${shadowOf(dialog).items.toList()}; tapping Buy")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the end of the flow") { activity.log.text.contains("done:") }
        val log = activity.log.text.toString()
        // With no billing linked, register reports an Error and restore finds nothing, so no
        // entitlement is granted and the status stays not subscribed.
        assertTrue("register(web_upsell): Error" in log && "restorePurchases: Restored(items=[])" in log)
        assertTrue(SelraTor.entitlements.isEmpty())
        assertEquals(SubscriptionStatus.NOT_SUBSCRIBED, SelraTor.subscriptionStatus.value)
    }
}
