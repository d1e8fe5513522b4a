/*
 * Checks how PostPurchaseActionExecutor carries out a paywall's postPurchaseActions block. run
 * passes the JSON, the activity, a dismiss callback that counts calls and a Main-dispatcher scope,
 * then idles the main looper so queued work finishes. The results are read from side effects: the
 * clipboard, the activity's started intents, events on SelraTorEventBus, whether the activity is
 * finishing, and the dismissed counter. tearDown clears the global bus and selection bridge.
 */
package io.selrator.content

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import io.selrator.core.PostPurchaseActionExecutor
import io.selrator.core.ProductSelectionBridge
import io.selrator.core.SelraTorEventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PostPurchaseTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Counts dismiss callbacks. The count builds up across the calls within one test, so later
     * assertions expect running totals.
     */
    private var dismissed = 0

    @After fun tearDown() { SelraTorEventBus.clear(); ProductSelectionBridge.clearAll() }

    private fun run(ppa: String) {
        PostPurchaseActionExecutor.execute("""{"postPurchaseActions":$ppa}""", activity, null, { dismissed++ }, CoroutineScope(Dispatchers.Main))
        // Idling runs only work that is already due. Delayed closes need idleFor to advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first clip item's text, or null when nothing has been copied.
     */
    private fun clip() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun customActionListRunsThenClosesPaywall() {
        val events = mutableListOf<SelraTorEventBus.Event>()
        SelraTorEventBus.subscribe("post_done") { events += it }
        // With index 1, the equals condition holds and the greater_than condition does not, so
        // only one of the two URL actions fires.
        ProductSelectionBridge.setState("selectedIndex", 1)
        run("""{"behavior":"custom","actions":[
            {"type":"copy_to_clipboard","clipboardText":"CODE42"},
            {"type":"open_url","url":"https://example.com/welcome","condition":{"field":"selectedIndex","value":1}},
            {"type":"deeplink","url":"myapp://skip","condition":{"field":"selectedIndex","operator":"greater_than","value":1}},
            {"type":"custom","customEventId":"post_done","metadata":{"plan":"annual"}}]}""")
        assertEquals("CODE42", clip())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/welcome", started.dataString)
        // The skipped deeplink started nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The custom event's properties merge source=post_purchase with the action's metadata.
        assertEquals(mapOf("source" to "post_purchase", "plan" to "annual"), events.single().properties)
        // After the custom list, the paywall closes on its own: the activity finishes and the
        // dismiss callback runs once.
        assertTrue(activity.isFinishing)
        assertEquals(1, dismissed)
    }

    @Test
    fun errorPathsAndBehaviors() {
        // onError stop ends the chain and skips the automatic close.
        run("""{"behavior":"custom","actions":[{"type":"select_product","productIndex":"x","onError":{"action":"stop"}},
            {"type":"copy_to_clipboard","clipboardText":"after"}]}""")
        // The copy after the failing action never ran.
        assertNull(clip())
        assertFalse(activity.isFinishing)
        // "none" leaves the paywall open; "close" with a delay closes once the delay has passed.
        run("""{"behavior":"none","actions":[{"type":"close"}]}""")
        run("""{"behavior":"close","delayBeforeClose":500}""")
        // The close action under "none" dismissed nothing, and the 500 ms delayed close has not
        // fired yet.
        assertEquals(0, dismissed)
        // Advancing the main looper by the delay fires the pending close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, dismissed)
        // onError continue runs the fallbacks, then the automatic close follows.
        run("""{"behavior":"custom","actions":[{"type":"select_product","productIndex":"x",
            "onError":{"action":"continue","fallbackActions":[{"type":"copy_to_clipboard","clipboardText":"fallback"}]}}]}""")
        assertEquals("fallback", clip())
        // The running total is 2: one from the delayed close, one from the automatic close after
        // the fallbacks.
        assertEquals(2, dismissed)

        // An empty postPurchaseActions object counts as none. Any key such as behavior counts as
        // present, and malformed JSON gives false instead of throwing.
        assertFalse(PostPurchaseActionExecutor.hasPostPurchaseActions("""{"postPurchaseActions":{}}"""))
        assertTrue(PostPurchaseActionExecutor.hasPostPurchaseActions("""{"postPurchaseActions":{"behavior":"none"}}"""))
        assertFalse(PostPurchaseActionExecutor.hasPostPurchaseActions("{bad"))
    }
}
