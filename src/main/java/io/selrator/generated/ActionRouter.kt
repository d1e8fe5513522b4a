/*
 * Turns paywall actions into calls on an ActionHandler, from three kinds of input: an ActionType
 * with a key/value payload (route), a bridge event with a payload (routeBridgeEvent), and a
 * compact "prefix:argument" string (routeString), which ends by handing recognised bare names to
 * route. Before opening a URL or deeplink, the URL's scheme is checked with isUrlSchemeAllowed.
 * Some actions first notify the global SelraTor.delegate through safeDelegateCall, and only then
 * call the handler. A missing or wrongly typed required value makes the action return early and
 * silently, so the handler is never called for it.
 */
package io.selrator.generated

import android.net.Uri
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEvent
import io.selrator.core.ProductSelectionBridge

/**
 * Action routing logic for the SelraTor SDK.
 *
 * Routes action payloads to the appropriate handler callbacks.
 */
object ActionRouter {

    /** URL schemes blocked on open_url and deeplink actions. */
    private val DANGEROUS_URL_SCHEMES = setOf("javascript", "data", "vbscript", "file", "blob")

    /**
     * Wrap a delegate call in a try/catch so a malformed or crashing delegate
     * callback cannot abort the remainder of action routing.
     */
    private inline fun safeDelegateCall(operation: String, block: () -> Unit) {
        // Only Exception is caught, so an Error thrown by the block still propagates. Because the
        // function is inline, the block runs in the caller's frame without allocating a lambda.
        try {
            block()
        } catch (e: Exception) {
            // The failure is logged and swallowed, so the caller goes on to invoke the handler
            // even when the delegate threw.
            android.util.Log.w("SelraTorActionRouter", "Delegate callback failed for $operation", e)
        }
    }

    /**
     * Returns true if the URL scheme is allowed for action routing.
     * When [webOnly] is true, only http/https are accepted (open_url).
     */
    fun isUrlSchemeAllowed(urlString: String, webOnly: Boolean): Boolean {
        // A string with no scheme, such as a relative path, parses to a null scheme and is
        // allowed. Lowercasing makes "JavaScript:..." match the blocked entry "javascript".
        val scheme = Uri.parse(urlString).scheme?.lowercase() ?: return true
        if (scheme in DANGEROUS_URL_SCHEMES) return false
        if (webOnly && scheme != "http" && scheme != "https") return false
        return true
    }

    /**
     * Route an action type with payload to the handler.
     */
    fun route(action: ActionType, payload: Map<String, Any?>, handler: ActionHandler) {
        // Each branch reads its fields with safe casts, so a value of the wrong type acts like a
        // missing one. Branches that return early never reach the handler.
        when (action) {
            // Every purchase field is optional here; an empty payload still calls onPurchase, with
            // all arguments null.
            ActionType.PURCHASE -> handler.onPurchase(
                productIdentifier = payload["productIdentifier"] as? String,
                packageId = payload["packageId"] as? String,
                offeringId = payload["offeringId"] as? String,
                metadata = payload["metadata"] as? Map<String, Any?>
            )

            ActionType.RESTORE -> handler.onRestore()

            ActionType.CLOSE -> handler.onClose()

            ActionType.OPEN_URL -> {
                // If "url" is absent or not a String, the action is dropped without a log entry.
                val url = payload["url"] as? String ?: return
                if (!isUrlSchemeAllowed(url, webOnly = true)) {
                    android.util.Log.w("SelraTorActionRouter", "Blocked open_url with disallowed scheme: $url")
                    return
                }
                // The delegate hears about the URL before the handler opens it, and a throwing
                // delegate does not stop the handler call below.
                safeDelegateCall("paywallWillOpenURL") {
                    SelraTor.delegate?.paywallWillOpenURL(url)
                }
                // "external" is passed through only when it is a real Boolean; a string "true"
                // becomes null.
                handler.onOpenUrl(url, payload["external"] as? Boolean)
            }

            ActionType.OPEN_TERMS -> handler.onOpenTerms()

            ActionType.OPEN_PRIVACY -> handler.onOpenPrivacy()

            ActionType.DEEPLINK -> {
                // Deeplinks are checked with webOnly false, so custom app schemes pass; only the
                // schemes in DANGEROUS_URL_SCHEMES are refused.
                val url = payload["url"] as? String ?: return
                if (!isUrlSchemeAllowed(url, webOnly = false)) {
                    android.util.Log.w("SelraTorActionRouter", "Blocked deeplink with disallowed scheme: $url")
                    return
                }
                safeDelegateCall("paywallWillOpenDeepLink") {
                    SelraTor.delegate?.paywallWillOpenDeepLink(url)
                }
                handler.onDeeplink(url)
            }

            ActionType.SHOW_PAYWALL -> {
                val paywallId = payload["paywallId"] as? String ?: return
                handler.onShowPaywall(paywallId)
            }

            ActionType.SHOW_SURVEY -> {
                val surveyId = payload["surveyId"] as? String ?: return
                handler.onShowSurvey(surveyId)
            }

            ActionType.NATIVE_SHARE -> handler.onShare(
                title = payload["title"] as? String,
                text = payload["text"] as? String,
                url = payload["url"] as? String
            )

            ActionType.COPY_CLIPBOARD -> {
                val text = payload["text"] as? String ?: return
                handler.onCopyToClipboard(text)
            }

            ActionType.CUSTOM_EVENT -> {
                val eventId = payload["eventId"] as? String ?: return
                // Both delegate calls share one guard, so if handleCustomPaywallAction throws, the
                // handleSelraTorEvent call is skipped, while the handler is still called.
                safeDelegateCall("customEvent") {
                    SelraTor.delegate?.handleCustomPaywallAction(eventId)
                    // The event carries SelraTor.latestPaywallInfo as read at this moment; the
                    // string-based custom route passes null instead.
                    SelraTor.delegate?.handleSelraTorEvent(SelraTorEvent.CustomAction(eventId, SelraTor.latestPaywallInfo))
                }
                handler.onCustomEvent(eventId, payload["metadata"] as? Map<String, Any?>)
            }

            ActionType.JOURNEY_NEXT -> handler.onJourneyNext(
                stepIndex = (payload["stepIndex"] as? Number)?.toInt()
            )

            ActionType.JOURNEY_PREVIOUS -> handler.onJourneyPrevious(
                stepIndex = (payload["stepIndex"] as? Number)?.toInt()
            )

            ActionType.SET_SELECTED -> {
                val targetComponentId = payload["targetComponentId"] as? String ?: return
                handler.onSetSelected(
                    targetComponentId = targetComponentId,
                    selectionAction = payload["selectionAction"] as? String
                )
            }

            // A missing provider becomes the empty string rather than dropping the action.
            ActionType.OAUTH -> handler.onOAuth(
                payload["provider"] as? String ?: ""
            )

            ActionType.MANAGE_SUBSCRIPTION -> {
                safeDelegateCall("paywallWillOpenURL.manage_subscription") {
                    SelraTor.delegate?.paywallWillOpenURL("https://play.google.com/store/account/subscriptions")
                }
                handler.onManageSubscription()
            }

            ActionType.REQUEST_REFUND -> {
                safeDelegateCall("paywallWillOpenURL.request_refund") {
                    SelraTor.delegate?.paywallWillOpenURL("https://support.google.com/googleplay/answer/2479637")
                }
                handler.onRequestRefund(payload["productIdentifier"] as? String)
            }

            ActionType.UPGRADE_SUBSCRIPTION -> {
                // Both null and "" are treated as missing, and the action is dropped with a
                // warning.
                val newId = (payload["newProductIdentifier"] as? String).orEmpty()
                if (newId.isEmpty()) {
                    android.util.Log.w("SelraTorActionRouter", "upgrade_subscription missing required newProductIdentifier — dropping")
                    return
                }
                handler.onUpgradeSubscription(
                    currentProductIdentifier = payload["currentProductIdentifier"] as? String,
                    newProductIdentifier = newId
                )
            }

            ActionType.DOWNGRADE_SUBSCRIPTION -> {
                val newId = (payload["newProductIdentifier"] as? String).orEmpty()
                if (newId.isEmpty()) {
                    android.util.Log.w("SelraTorActionRouter", "downgrade_subscription missing required newProductIdentifier — dropping")
                    return
                }
                handler.onDowngradeSubscription(
                    currentProductIdentifier = payload["currentProductIdentifier"] as? String,
                    newProductIdentifier = newId
                )
            }

            // componentId and actionType fall back to "" while paywallId and idempotencyKey stay
            // nullable, so onExecuteAction always receives non-null strings for the first two.
            ActionType.EXECUTE_ACTION -> handler.onExecuteAction(
                paywallId = payload["paywallId"] as? String,
                componentId = (payload["componentId"] as? String).orEmpty(),
                actionType = (payload["actionType"] as? String).orEmpty(),
                idempotencyKey = payload["idempotencyKey"] as? String,
                metadata = payload["metadata"] as? Map<String, Any?>
            )

            ActionType.NONE -> { /* no-op */ }

            ActionType.FIRE_CONFETTI -> {
                // Confetti is expressed as a state change under the key "fireConfetti", with the
                // target id as the value ("" if absent).
                val targetId = payload["targetComponentId"] as? String ?: ""
                handler.onStateChanged("fireConfetti", targetId, null)
            }

            ActionType.SELECT_PRODUCT -> {
                // The first present value wins: a String productIdentifier, then productIndex of
                // any type without a cast, then a String selectionMode, then "". Example:
                // {productIndex: 1} sends the number 1 as the value.
                val productId = payload["productIdentifier"] as? String
                    ?: payload["productIndex"]
                    ?: payload["selectionMode"] as? String ?: ""
                handler.onStateChanged("selectedProduct", productId, null)
            }

            ActionType.UPDATE_VARIABLE -> {
                val variable = payload["variable"] as? String ?: return
                // An empty variable name is dropped here; the value itself may be null or of any
                // type.
                if (variable.isEmpty()) return
                val value = payload["value"]
                handler.onStateChanged(variable, value, null)
            }

            // Server-routed actions are passed to the handler with the raw payload.
            ActionType.WEBHOOK,
            ActionType.SEND_INAPP,
            ActionType.SEND_NOTIFICATION,
            ActionType.UPDATE_USER_PROPERTY,
            ActionType.ADD_TO_SEGMENT,
            ActionType.GRANT_CURRENCY -> handler.onServerRoutedAction(action.value, payload)
        }
    }

    /**
     * Route a bridge event to the handler.
     */
    fun routeBridgeEvent(event: BridgeEventType, payload: Map<String, Any?>, handler: ActionHandler) {
        when (event) {
            BridgeEventType.TRACK -> {
                val eventName = payload["eventName"] as? String ?: return
                // "properties" is optional and becomes null when it is not a map.
                handler.onTrack(eventName, payload["properties"] as? Map<String, Any?>)
            }

            BridgeEventType.STATE_CHANGED -> {
                val key = payload["key"] as? String ?: return
                // Both value and previousValue are forwarded as given, including null.
                handler.onStateChanged(key, payload["value"], payload["previousValue"])
            }

            BridgeEventType.READY -> handler.onReady(
                version = payload["version"] as? String,
                protocolVersion = payload["protocolVersion"] as? Double,
                metadata = payload["metadata"] as? Map<String, Any?>
            )

            BridgeEventType.ERROR -> handler.onError(
                code = payload["code"] as? String ?: "UNKNOWN",
                message = payload["message"] as? String ?: "Unknown error",
                details = payload["details"] as? Map<String, Any?>
            )
        }
    }

    /**
     * Parse and route a simple action string.
     */
    fun routeString(actionString: String, componentId: String? = null, handler: ActionHandler) {
        // Branches are tested top to bottom and the first matching prefix wins. Everything after
        // the prefix is the argument, used verbatim with no trimming or decoding.
        when {
            actionString.startsWith("open_url:") -> {
                val url = actionString.removePrefix("open_url:")
                if (!isUrlSchemeAllowed(url, webOnly = true)) {
                    android.util.Log.w("SelraTorActionRouter", "Blocked open_url with disallowed scheme: $url")
                    return
                }
                safeDelegateCall("routeString.open_url") {
                    SelraTor.delegate?.paywallWillOpenURL(url)
                    // Unlike route(), this path also emits a CustomAction event named "open_url",
                    // with null paywall info.
                    SelraTor.delegate?.handleSelraTorEvent(SelraTorEvent.CustomAction("open_url", null))
                }
                handler.onOpenUrl(url, null)
            }

            actionString.startsWith("deeplink:") -> {
                val url = actionString.removePrefix("deeplink:")
                if (!isUrlSchemeAllowed(url, webOnly = false)) {
                    android.util.Log.w("SelraTorActionRouter", "Blocked deeplink with disallowed scheme: $url")
                    return
                }
                safeDelegateCall("routeString.deeplink") {
                    SelraTor.delegate?.paywallWillOpenDeepLink(url)
                    SelraTor.delegate?.handleSelraTorEvent(SelraTorEvent.CustomAction("deeplink", null))
                }
                handler.onDeeplink(url)
            }

            actionString.startsWith("native_share:") -> {
                val content = actionString.removePrefix("native_share:")
                // The format is "text|title", and the split is limited to two parts:
                // "Hi|Share|now" gives text "Hi" and title "Share|now". Without a "|" the title is
                // null.
                val parts = content.split("|", limit = 2)
                // split always returns at least one element, so text is never null; it is "" for
                // "native_share:".
                val text = parts.getOrNull(0) ?: ""
                val title = parts.getOrNull(1)
                handler.onShare(title, text, null)
            }

            actionString.startsWith("copy_to_clipboard:") -> {
                val text = actionString.removePrefix("copy_to_clipboard:")
                handler.onCopyToClipboard(text)
            }

            actionString.startsWith("show_paywall:") -> {
                val paywallId = actionString.removePrefix("show_paywall:")
                handler.onShowPaywall(paywallId)
            }

            actionString.startsWith("show_survey:") -> {
                val surveyId = actionString.removePrefix("show_survey:")
                handler.onShowSurvey(surveyId)
            }

            actionString.startsWith("custom:") -> {
                val eventId = actionString.removePrefix("custom:")
                safeDelegateCall("routeString.custom") {
                    SelraTor.delegate?.handleCustomPaywallAction(eventId)
                    SelraTor.delegate?.handleSelraTorEvent(SelraTorEvent.CustomAction(eventId, null))
                }
                handler.onCustomEvent(eventId, null)
            }

            actionString.startsWith("select_product:") -> {
                val productId = actionString.removePrefix("select_product:")
                handler.onStateChanged("selectedProduct", productId, null)
            }

            actionString.startsWith("select_package:") -> {
                val content = actionString.removePrefix("select_package:")
                // The format is "index,componentId". A non-numeric or absent index becomes 0, e.g.
                // "x,card" selects index 0 of "card".
                val parts = content.split(",")
                val index = parts.getOrNull(0)?.toIntOrNull() ?: 0
                val embeddedComponentId = parts.getOrNull(1)
                // A componentId passed by the caller overrides the one embedded in the string.
                val resolvedComponentId = componentId ?: embeddedComponentId
                if (resolvedComponentId != null) {
                    val key = "element:$resolvedComponentId.selectedIndex"
                    // The handler is bypassed: the selection is written straight to
                    // ProductSelectionBridge under "element:<id>.selectedIndex". With no component
                    // id at all, nothing happens.
                    ProductSelectionBridge.setState(key, index)
                }
            }

            actionString.startsWith("oauth:") -> handler.onOAuth(actionString.removePrefix("oauth:"))

            actionString.startsWith("fire_confetti:") -> {
                val targetId = actionString.removePrefix("fire_confetti:")
                handler.onStateChanged("fireConfetti", targetId, null)
            }

            actionString.startsWith("update_variable:") -> {
                val content = actionString.removePrefix("update_variable:")
                // The format is "name=value", split at the first "=" only. "plan=a=b" sets plan to
                // "a=b", while "plan" alone sets it to null. Unlike route(), an empty name is not
                // rejected here.
                val parts = content.split("=", limit = 2)
                handler.onStateChanged(parts[0], parts.getOrNull(1), null)
            }

            actionString == "journey_next" || actionString.startsWith("journey_next:") -> {
                val prefix = if (actionString.startsWith("journey_next:")) "journey_next:" else ""
                // "journey_next:3" gives 3, while "journey_next" and "journey_next:x" both give
                // null.
                val index = if (prefix.isNotEmpty()) actionString.removePrefix(prefix).toIntOrNull() else null
                handler.onJourneyNext(index)
            }

            actionString == "journey_previous" || actionString.startsWith("journey_previous:") -> {
                val prefix = if (actionString.startsWith("journey_previous:")) "journey_previous:" else ""
                val index = if (prefix.isNotEmpty()) actionString.removePrefix(prefix).toIntOrNull() else null
                handler.onJourneyPrevious(index)
            }

            actionString.startsWith("set_selected:") -> {
                val content = actionString.removePrefix("set_selected:")
                val parts = content.split("|", limit = 2)
                // The format is "targetComponentId|selectionAction"; without "|" the action is
                // null, and the target may be "".
                handler.onSetSelected(parts[0], parts.getOrNull(1))
            }

            actionString.startsWith("terms:") -> {
                val url = actionString.removePrefix("terms:")
                if (!isUrlSchemeAllowed(url, webOnly = true)) {
                    android.util.Log.w("SelraTorActionRouter", "Blocked terms with disallowed scheme: $url")
                    return
                }
                // Terms and privacy links go to onOpenUrl with http/https checking, not to
                // onOpenTerms or onOpenPrivacy, and they skip the delegate notification.
                handler.onOpenUrl(url, null)
            }

            actionString.startsWith("privacy:") -> {
                val url = actionString.removePrefix("privacy:")
                if (!isUrlSchemeAllowed(url, webOnly = true)) {
                    android.util.Log.w("SelraTorActionRouter", "Blocked privacy with disallowed scheme: $url")
                    return
                }
                handler.onOpenUrl(url, null)
            }

            actionString == "manage_subscription" -> {
                safeDelegateCall("paywallWillOpenURL.manage_subscription") {
                    SelraTor.delegate?.paywallWillOpenURL("https://play.google.com/store/account/subscriptions")
                }
                handler.onManageSubscription()
            }

            actionString == "request_refund" || actionString.startsWith("request_refund:") -> {
                // "request_refund:" with nothing after it yields "" rather than null.
                val productIdentifier = if (actionString == "request_refund") null
                    else actionString.removePrefix("request_refund:")
                safeDelegateCall("paywallWillOpenURL.request_refund") {
                    SelraTor.delegate?.paywallWillOpenURL("https://support.google.com/googleplay/answer/2479637")
                }
                handler.onRequestRefund(productIdentifier)
            }

            actionString.startsWith("upgrade_subscription:") -> {
                val content = actionString.removePrefix("upgrade_subscription:")
                // The new product id comes first: "pro_yearly|pro_monthly" upgrades from
                // pro_monthly to pro_yearly.
                val parts = content.split("|", limit = 2)
                val newId = parts.getOrNull(0).orEmpty()
                if (newId.isEmpty()) {
                    android.util.Log.w("SelraTorActionRouter", "upgrade_subscription string missing newProductIdentifier — dropping")
                    return
                }
                handler.onUpgradeSubscription(
                    currentProductIdentifier = parts.getOrNull(1),
                    newProductIdentifier = newId
                )
            }

            actionString.startsWith("downgrade_subscription:") -> {
                val content = actionString.removePrefix("downgrade_subscription:")
                val parts = content.split("|", limit = 2)
                val newId = parts.getOrNull(0).orEmpty()
                if (newId.isEmpty()) {
                    android.util.Log.w("SelraTorActionRouter", "downgrade_subscription string missing newProductIdentifier — dropping")
                    return
                }
                handler.onDowngradeSubscription(
                    currentProductIdentifier = parts.getOrNull(1),
                    newProductIdentifier = newId
                )
            }

            actionString.startsWith("execute_action:") -> {
                val content = actionString.removePrefix("execute_action:")
                // The format is "actionType|idempotencyKey"; the key is null when there is no "|".
                val parts = content.split("|", limit = 2)
                val actionType = parts.getOrNull(0).orEmpty()
                val idempotencyKey = parts.getOrNull(1)
                handler.onExecuteAction(
                    paywallId = null,
                    componentId = componentId ?: "",
                    actionType = actionType,
                    idempotencyKey = idempotencyKey,
                    metadata = null
                )
            }

            else -> {
                // Try to parse as enum value
                val action = ActionType.fromString(actionString)
                // A string that ActionType.fromString does not recognise is ignored without
                // logging.
                if (action != null) {
                    val payload = mutableMapOf<String, Any?>()
                    // The synthesized payload holds at most componentId, so types that need other
                    // fields (url, paywallId, eventId and so on) return early in route(), and the
                    // others receive nulls or defaults.
                    if (componentId != null) payload["componentId"] = componentId
                    route(action, payload, handler)
                }
            }
        }
    }
}
