/*
 * Checks how paywall tap actions reach the app. normalizeTapAction turns a JSON string or a map
 * into an action id, its params and an optional validation error, and ActionRouter then dispatches
 * the action to a DefaultActionHandler subclass. The handler and the SelraTor delegate both append
 * to one calls list, so each test asserts the exact order of callbacks. SelraTor.delegate and
 * ProductSelectionBridge are global, so tearDown clears them after each test.
 */
package io.selrator.content

import io.selrator.core.SelraTor
import io.selrator.core.SelraTorDelegate
import io.selrator.core.ProductSelectionBridge
import io.selrator.generated.ActionRouter
import io.selrator.generated.ActionType
import io.selrator.generated.DefaultActionHandler
import io.selrator.generated.UNKNOWN_ACTION_ID
import io.selrator.generated.normalizeTapAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionRoutingTest {
    private val calls = mutableListOf<String>()
    private val handler = object : DefaultActionHandler() {
        override fun onOpenUrl(url: String, external: Boolean?) { calls += "open $url" }
        override fun onDeeplink(url: String) { calls += "deeplink $url" }
        override fun onClose() { calls += "close" }
        override fun onCustomEvent(eventId: String, metadata: Map<String, Any?>?) { calls += "custom $eventId $metadata" }
    }
    private val delegate = object : SelraTorDelegate {
        override fun paywallWillOpenURL(url: String) { calls += "will-open $url" }
        override fun handleCustomPaywallAction(name: String) { calls += "delegate-custom $name" }
    }

    @After fun tearDown() { SelraTor.delegate = null; ProductSelectionBridge.clearAll() }

    /** As a renderer joins them: normalize the tap payload, then route its action with its params. */
    private fun tap(json: String): String? {
        val action = normalizeTapAction(json)!!
        // A validation error ends the tap before routing, so a refused action records nothing.
        action.validationError?.let { return it }
        ActionRouter.route(ActionType.fromString(action.actionId)!!, action.params.toMap(), handler)
        return null
    }

    @Test
    fun tapActionIsRoutedToHandlerAndDangerousUrlIsRefused() {
        SelraTor.delegate = delegate
        tap("""{"type":"open_url","url":"https://example.com/terms"}""")
        tap("""{"type":"dismiss"}""")
        // The scheme check ignores case: "JavaScript" is refused and reported in lower case.
        assertEquals("dangerous url scheme: javascript", tap("""{"type":"deeplink","url":"JavaScript:alert(1)"}"""))
        ActionRouter.route(ActionType.OPEN_URL, mapOf("url" to "javascript:alert(1)"), handler)
        // Neither direct routing nor the "type:value" string form lets a javascript or file URL
        // through; the final assertion shows neither recorded anything.
        ActionRouter.routeString("deeplink:file:///etc/passwd", null, handler)
        // For open_url, the delegate's paywallWillOpenURL runs before the handler's onOpenUrl. The
        // dismiss action maps to onClose.
        assertEquals(listOf("will-open https://example.com/terms", "open https://example.com/terms", "close"), calls)
    }

    @Test
    fun routingRulesPerInputForm() {
        SelraTor.delegate = delegate
        ActionRouter.route(ActionType.DEEPLINK, mapOf("url" to "myapp://offer"), handler)
        // A custom event reaches the delegate first, by event id, and then the handler with its
        // metadata map.
        ActionRouter.route(ActionType.CUSTOM_EVENT, mapOf("eventId" to "promo", "metadata" to mapOf("k" to 1)), handler)
        ActionRouter.route(ActionType.OPEN_URL, mapOf("url" to "myapp://offer"), handler) // web-only
        ActionRouter.route(ActionType.SHOW_PAYWALL, emptyMap(), handler) // missing paywallId
        // An intent URL sent in the string form is refused as well.
        ActionRouter.routeString("open_url:intent://x", null, handler)
        // The select_package string with element id "plans" stores index 2 in the bridge under
        // element:plans.selectedIndex and calls no handler.
        ActionRouter.routeString("select_package:2,card", "plans", handler)
        assertEquals(listOf("deeplink myapp://offer", "delegate-custom promo", "custom promo {k=1}"), calls)
        assertEquals(2, ProductSelectionBridge.getState("element:plans.selectedIndex"))

        // An empty url counts as a missing required param.
        assertEquals("missing required param: url", normalizeTapAction(mapOf("type" to "open_url", "url" to ""))!!.validationError)
        assertEquals("non-web url scheme for web-only action: ftp", normalizeTapAction("""{"type":"open_url","url":"ftp://h"}""")!!.validationError)
        // An unknown type still yields an action, carrying UNKNOWN_ACTION_ID. A JSON array yields
        // no action at all.
        assertEquals(UNKNOWN_ACTION_ID, normalizeTapAction("""{"type":"fly"}""")!!.actionId)
        assertEquals(null, normalizeTapAction("[1]"))
    }
}
