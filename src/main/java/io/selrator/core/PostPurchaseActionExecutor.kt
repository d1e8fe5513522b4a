/*
 * Runs the post-purchase step of a paywall: it reads the "postPurchaseActions" object from the
 * paywall config JSON and either closes the paywall, leaves it open, or runs a list of configured
 * actions. execute picks the behavior. For "custom" it launches a coroutine that passes the
 * actions to executeActions. That function runs each action through executeSingleAction, which
 * checks the action's condition, waits its delay, performs it and then handles onComplete or
 * onError. Page-related actions reach the paywall page as JSON messages evaluated in the WebView.
 * Close paths always call activity.finish() before onDismiss.
 */
package io.selrator.core

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Executes post-purchase actions embedded in a paywall config JSON.
 *
 * Supports:
 * - Behavior modes: close, none, custom (unknown behaviors close the paywall)
 * - Action types: open_url, deeplink, native_share, copy_to_clipboard, show_survey, show_paywall,
 *   close, none, update_variable, select_product, journey_next, journey_previous, funnel_next,
 *   funnel_previous, custom, fire_confetti, set_selected
 * - Conditions: skip actions based on state
 * - onError behavior: stop, continue, retry
 * - Action chaining: onComplete actions run after a successful action
 * - Sequential and parallel execution modes
 */
object PostPurchaseActionExecutor {

    /**
     * Log tag shared by every message this executor writes.
     */
    private const val TAG = "PostPurchaseActions"

    /**
     * Checks whether a paywall config JSON contains post-purchase actions
     * with a non-close behavior.
     */
    fun hasPostPurchaseActions(paywallConfigJson: String?): Boolean {
        // A null or empty config means there are no actions to run.
        if (paywallConfigJson.isNullOrEmpty()) return false
        return try {
            val config = JSONObject(paywallConfigJson)
            // A config without a "postPurchaseActions" object is treated the same as plain close.
            val ppa = config.optJSONObject("postPurchaseActions") ?: return false
            // A missing "behavior" key counts as "close", so it yields false.
            val behavior = ppa.optString("behavior", "close")
            // Returns true for any other string, including "none", "custom" and values execute
            // does not recognise.
            behavior != "close"
        } catch (_: Exception) {
            // Malformed JSON is reported as having no actions rather than throwing.
            false
        }
    }

    /**
     * Execute post-purchase actions based on config.
     *
     * @param paywallConfigJson Full paywall config JSON with postPurchaseActions field
     * @param activity The hosting Activity
     * @param webView WebView for JS-bridge actions (null for the native renderer)
     * @param onDismiss Callback to close the paywall
     * @param scope CoroutineScope for async actions
     */
    fun execute(
        paywallConfigJson: String?,
        activity: Activity,
        webView: WebView? = null,
        onDismiss: (() -> Unit)? = null,
        scope: CoroutineScope
    ) {
        // Every failure path before dispatch closes the paywall at once, on the calling thread, so
        // a bad config never leaves it open.
        if (paywallConfigJson.isNullOrEmpty()) {
            Log.d(TAG, "No config — closing immediately")
            activity.finish()
            onDismiss?.invoke()
            return
        }

        // Declared outside the try so it can be assigned inside it and used after it; every other
        // path through the try returns.
        val postPurchaseConfig: JSONObject
        try {
            val config = JSONObject(paywallConfigJson)
            // The return inside run exits execute itself, not just the lambda.
            postPurchaseConfig = config.optJSONObject("postPurchaseActions") ?: run {
                Log.d(TAG, "No postPurchaseActions in config — closing immediately")
                activity.finish()
                onDismiss?.invoke()
                return
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse config — closing immediately", e)
            activity.finish()
            onDismiss?.invoke()
            return
        }

        // Defaults to "close" when the key is absent, so a bare postPurchaseActions object simply
        // dismisses the paywall.
        val behavior = postPurchaseConfig.optString("behavior", "close")

        when (behavior) {
            "none" -> {
                // Nothing runs here, not even configured actions; the paywall stays up.
                Log.d(TAG, "Behavior=none — keeping paywall open")
            }

            "close" -> {
                // Delay in milliseconds; zero or a negative value closes synchronously in the else
                // branch.
                val delay = postPurchaseConfig.optLong("delayBeforeClose", 0)
                if (delay > 0) {
                    // Launched so the caller is not blocked while waiting.
                    scope.launch {
                        // finish and onDismiss are switched to the main thread because the scope's
                        // own dispatcher is not known here.
                        delayedDismiss(delay, activity, onDismiss)
                    }
                } else {
                    activity.finish()
                    onDismiss?.invoke()
                }
            }

            "custom" -> {
                val actions = postPurchaseConfig.optJSONArray("actions")
                // A custom behavior with nothing to run falls back to closing so the paywall does
                // not stay open with no effect.
                if (actions == null || actions.length() == 0) {
                    Log.w(TAG, "Behavior=custom but no actions — closing")
                    activity.finish()
                    onDismiss?.invoke()
                    return
                }

                // Only the exact string "parallel" runs actions concurrently; any other value,
                // including typos, runs them in order.
                val executionMode = postPurchaseConfig.optString("executionMode", "sequential")
                // Applies only to the automatic close below, not to the close that an explicit
                // "close" action performs.
                val delayBeforeClose = postPurchaseConfig.optLong("delayBeforeClose", 0)

                // The automatic close runs only after executeActions returns. If an action with
                // onError "stop" throws in sequential mode, this coroutine ends there and the
                // close is skipped.
                // Close afterwards unless one of the actions already does it.
                // Example: with delayBeforeClose 1500 and actions [open_url], the URL
                // opens, then the paywall closes 1.5 s later; with [open_url, close] the
                // close action dismisses and the automatic close is skipped.
                scope.launch {
                    executeWithDelayedClose(actions, executionMode, activity, webView, onDismiss, delayBeforeClose)
                }
            }

            else -> {
                // An unrecognised behavior is handled like "close", but without the delay.
                Log.w(TAG, "Unknown behavior '$behavior' — closing")
                activity.finish()
                onDismiss?.invoke()
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Action Execution Engine
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Check if an actions array contains a "close" action.
     * Used to skip the delayBeforeClose fallback when a close action handles dismiss.
     */
    internal fun hasCloseAction(actions: JSONArray): Boolean {
        // Only top-level entries are scanned; a "close" inside onComplete or fallbackActions is
        // not detected, so the automatic close still follows.
        for (i in 0 until actions.length()) {
            // Entries that are not JSON objects are ignored.
            val action = actions.optJSONObject(i) ?: continue
            if (action.optString("type") == "close") return true
        }
        return false
    }

    /**
     * Execute an array of actions, either sequentially or in parallel.
     */
    internal suspend fun executeActions(
        actions: JSONArray,
        executionMode: String,
        activity: Activity,
        webView: WebView?,
        onDismiss: (() -> Unit)? = null
    ) {
        // In parallel mode each action gets its own child coroutine. coroutineScope returns only
        // after every child has finished, so the caller's close still waits for all of them.
        if (executionMode == "parallel") {
            // Non-object entries are skipped in both modes without any log. A child that throws
            // the "stop" CancellationException ends only itself; its siblings go on.
            coroutineScope { launchActions(actions, activity, webView, onDismiss) }
        } else {
            // Each action finishes, including its delay and any onComplete chain, before the next
            // one starts.
            for (i in 0 until actions.length()) {
                val action = actions.optJSONObject(i) ?: continue
                executeSingleAction(action, activity, webView, onDismiss)
            }
        }
    }

    /**
     * Execute a single action with DSL support:
     * condition evaluation, delay, onError behavior, onComplete chaining.
     */
    internal suspend fun executeSingleAction(
        action: JSONObject,
        activity: Activity,
        webView: WebView?,
        onDismiss: (() -> Unit)? = null
    ) {
        // An empty or missing type falls through to the unknown-type warning, which still counts
        // as success.
        val type = action.optString("type", "")
        // Per-action delay in milliseconds, applied after the condition check so a skipped action
        // never waits.
        val actionDelay = action.optLong("delay", 0)

        // Check condition — if present and not met, skip this action
        val condition = action.optJSONObject("condition")
        // The condition is read before the delay, so state changes made during the delay do not
        // affect whether the action runs.
        if (condition != null && !evaluateCondition(condition)) {
            Log.d(TAG, "Condition not met for action '$type' — skipping")
            return
        }

        // Apply per-action delay
        if (actionDelay > 0) {
            // Inside a parallel group, this delay holds back only this action.
            delay(actionDelay)
        }

        // Execute with onError / onComplete support
        try {
            // Every error thrown inside this try, from JSON getters, startActivity or the JS
            // calls, is routed to the onError handling below.
            Log.d(TAG, "Executing post-purchase action: $type")

            when (type) {
                // ── WebView-based types ──
                "update_variable" -> {
                    // An empty variable name makes the action a silent no-op that still counts as
                    // success.
                    val variable = action.optString("variable", "")
                    val value = action.opt("value")
                    val operation = action.optString("operation", "set")
                    if (variable.isNotEmpty()) {
                        if (webView != null) {
                            val jsPayload = JSONObject().apply {
                                put("type", "update_variable")
                                put("variable", variable)
                                put("value", value)
                                put("operation", operation)
                            }
                            // The payload object's string form is placed into the script as a JS
                            // object literal. The guard chain makes the call do nothing on pages
                            // that have no selrator.receive bridge.
                            val js = "window.selrator && window.selrator.receive && window.selrator.receive($jsPayload);"
                            // WebView methods must be called on the main thread, hence the switch.
                            withContext(Dispatchers.Main) { EvaluateJsInWebView(webView, js)() }
                        } else {
                            // Native renderer fallback — update PaywallStateManager directly
                            Log.d(TAG, "No WebView — updating state via PaywallStateManager: $variable=$value")
                            // Reflection lets this module update a PaywallStateManager object from
                            // the io.selrator.compose.ui package without a compile-time link to it.
                            // Lookup failures are logged and swallowed, so the action still
                            // succeeds and onComplete runs.
                            try {
                                // Look up PaywallStateManager reflectively
                                val cls = Class.forName("io.selrator.compose.ui.PaywallStateManager")
                                val setStateMethod = cls.getMethod("setState", String::class.java, Any::class.java)
                                // A Kotlin object exposes its singleton as the static field
                                // INSTANCE, so get(null) reads it without an instance.
                                val instance = cls.getField("INSTANCE").get(null)
                                setStateMethod.invoke(instance, variable, value)
                            } catch (e: Exception) {
                                Log.w(TAG, "PaywallStateManager not available for Compose fallback", e)
                            }
                        }
                    }
                }
                "native_share" -> {
                    val shareMessage = action.optString("shareMessage", "")
                    val shareTitle = action.optString("shareTitle", "")
                    // An empty message skips sharing; an empty title is still passed to the
                    // chooser.
                    if (shareMessage.isNotEmpty()) {
                        withContext(Dispatchers.Main) { shareText(activity, shareTitle, shareMessage) }
                    }
                }
                "select_product" -> {
                    // The payload is built before the WebView check, so a wrongly typed
                    // selectionMode, productIndex or productIdentifier throws a JSONException and
                    // triggers onError even in the native renderer.
                    val jsPayload = JSONObject().apply {
                        put("type", "select_product")
                        if (action.has("selectionMode")) put("selectionMode", action.getString("selectionMode"))
                        if (action.has("productIndex")) put("productIndex", action.getInt("productIndex"))
                        if (action.has("productIdentifier")) put("productIdentifier", action.getString("productIdentifier"))
                    }
                    if (webView != null) {
                        val js = "window.selrator && window.selrator.receive && window.selrator.receive($jsPayload);"
                        withContext(Dispatchers.Main) { EvaluateJsInWebView(webView, js)() }
                    } else {
                        Log.w(TAG, "⚠️ 'select_product' requires WebView — action skipped in native renderer")
                    }
                }
                "journey_next", "funnel_next" -> {
                    if (webView != null) {
                        val jsPayload = JSONObject().apply {
                            // funnel_next is sent under the journey_next type, so the page sees
                            // both names as the same message.
                            put("type", "journey_next")
                            if (action.has("stepIndex")) put("stepIndex", action.getInt("stepIndex"))
                        }
                        val js = "window.selrator && window.selrator.receive && window.selrator.receive($jsPayload);"
                        withContext(Dispatchers.Main) { EvaluateJsInWebView(webView, js)() }
                    } else {
                        Log.w(TAG, "⚠️ 'journey_next' requires WebView — action skipped in native renderer")
                    }
                }
                "journey_previous", "funnel_previous" -> {
                    if (webView != null) {
                        val jsPayload = JSONObject().apply {
                            // funnel_previous is likewise sent as journey_previous.
                            put("type", "journey_previous")
                            if (action.has("stepIndex")) put("stepIndex", action.getInt("stepIndex"))
                        }
                        val js = "window.selrator && window.selrator.receive && window.selrator.receive($jsPayload);"
                        withContext(Dispatchers.Main) { EvaluateJsInWebView(webView, js)() }
                    } else {
                        Log.w(TAG, "⚠️ 'journey_previous' requires WebView — action skipped in native renderer")
                    }
                }
                "fire_confetti" -> {
                    val targetComponentId = action.optString("targetComponentId", "")
                    if (webView != null) {
                        val jsPayload = JSONObject().apply {
                            put("type", "fire_confetti")
                            // Without a target id the payload carries only the type.
                            if (targetComponentId.isNotEmpty()) put("targetComponentId", targetComponentId)
                        }
                        val js = "window.selrator && window.selrator.receive && window.selrator.receive($jsPayload);"
                        withContext(Dispatchers.Main) { EvaluateJsInWebView(webView, js)() }
                    } else {
                        Log.w(TAG, "⚠️ 'fire_confetti' requires WebView — action skipped in native renderer")
                    }
                }
                "set_selected" -> {
                    val targetComponentId = action.optString("targetComponentId", "")
                    // Defaults to "toggle" when no selectionAction is given.
                    val selectionAction = action.optString("selectionAction", "toggle")
                    // A missing target id skips the action entirely, even without logging.
                    if (targetComponentId.isNotEmpty()) {
                        if (webView != null) {
                            val jsPayload = JSONObject().apply {
                                put("type", "set_selected")
                                put("targetComponentId", targetComponentId)
                                put("selectionAction", selectionAction)
                            }
                            val js = "window.selrator && window.selrator.receive && window.selrator.receive($jsPayload);"
                            withContext(Dispatchers.Main) { EvaluateJsInWebView(webView, js)() }
                        } else {
                            Log.w(TAG, "⚠️ 'set_selected' requires WebView — action skipped in native renderer")
                        }
                    }
                }

                // ── Main-thread types (suspend for completion) ──
                "open_url" -> {
                    val url = action.optString("url", "")
                    if (url.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            // If no app can handle the URL, startActivity throws and the onError
                            // handling decides what follows.
                            OpenUrlInBrowser(url, activity)()
                        }
                    }
                }
                "deeplink" -> {
                    val url = action.optString("url", "")
                    if (url.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            // Handled exactly like open_url, as an ACTION_VIEW intent for the
                            // given URI.
                            OpenUrlInBrowser(url, activity)()
                        }
                    }
                }
                "show_paywall" -> {
                    val paywallId = action.optString("paywallId", "")
                    if (paywallId.isNotEmpty()) {
                        // Skipped when paywallId is empty; otherwise the call runs on the main
                        // thread.
                        withContext(Dispatchers.Main) { PresentPaywallAction(paywallId, activity)() }
                    }
                }
                "show_survey" -> {
                    val surveyId = action.optString("surveyId", "")
                    if (surveyId.isNotEmpty()) {
                        // Skipped when surveyId is empty; otherwise the call runs on the main
                        // thread.
                        withContext(Dispatchers.Main) { PresentSurveyAction(surveyId, activity)() }
                    }
                }
                "copy_to_clipboard" -> {
                    val text = action.optString("clipboardText", "")
                    if (text.isNotEmpty()) {
                        // The clip is stored under the fixed label "text"; empty text copies
                        // nothing.
                        withContext(Dispatchers.Main) { copyToClipboard(activity, text) }
                    }
                }
                "close" -> {
                    // Finishing the activity does not stop later actions in the same list or its
                    // onComplete chain.
                    withContext(Dispatchers.Main) { FinishActivityAndDismiss(activity, onDismiss)() }
                }
                "none" -> { /* no-op */ }
                "custom" -> {
                    val customEventId = action.optString("customEventId", "")
                    if (customEventId.isNotEmpty()) {
                        // Every event is tagged with source=post_purchase. Metadata keys are
                        // copied afterwards, so a metadata "source" value replaces it; for
                        // example, metadata {"source":"promo","plan":"annual"} emits source=promo
                        // and plan=annual.
                        val properties = mutableMapOf<String, Any>("source" to "post_purchase")
                        val metadata = action.optJSONObject("metadata")
                        if (metadata != null) {
                            val keys = metadata.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                properties[key] = metadata.opt(key)
                            }
                        }
                        SelraTorEventBus.emit(customEventId, properties)
                    }
                }

                else -> {
                    // Unknown types only log, so their onComplete chain still runs.
                    Log.w(TAG, "Unknown post-purchase action type: $type")
                }
            }

            // Execute onComplete chained actions (on success)
            val onComplete = action.optJSONArray("onComplete")
            // Chained actions always run sequentially and only when the action body did not throw.
            if (onComplete != null && onComplete.length() > 0) {
                // Each chained action goes through executeSingleAction itself, so it keeps its own
                // condition, delay and onError.
                executeActions(onComplete, "sequential", activity, webView, onDismiss)
            }

        } catch (e: CancellationException) {
            // A cancelled scope, or a "stop" from this action's onComplete chain, ends the list
            // rather than being handled as this action's error.
            throw e
        } catch (e: Exception) {
            // This is reached only for exceptions; an action skipped for a missing field or
            // WebView never arrives here.
            Log.e(TAG, "Error executing post-purchase action '$type'", e)

            // Handle the error based on the onError config
            val onError = action.optJSONObject("onError") ?: return

            // Without an onError object the error is only logged and the method returns normally,
            // so the next action runs. Any value other than "stop" or "retry" behaves as
            // "continue".
            when (onError.optString("action", "continue")) {
                "stop" -> {
                    Log.d(TAG, "Error action=stop — halting action chain")
                    // In sequential mode this propagates out of executeActions, so the remaining
                    // actions and execute's automatic close are skipped. As a
                    // CancellationException it ends the launched coroutine as cancelled rather
                    // than failed.
                    throw CancellationException("Post-purchase action chain stopped on error")
                }
                "retry" -> {
                    // The attempt count is carried inside the copied action JSON itself under
                    // "_retryCount".
                    val currentRetry = action.optInt("_retryCount", 0)
                    // Each retry copy keeps onError "retry", so a failing retry starts the next
                    // one. Counts go 0→1→2→3 and stop at 3: the first run plus at most three
                    // retries.
                    if (currentRetry < 3) {
                        Log.d(TAG, "Error action=retry — attempt ${currentRetry + 1}/3")
                        // The action is copied through its string form so the original config
                        // object is never modified.
                        val retryAction = JSONObject(action.toString())
                        retryAction.put("_retryCount", currentRetry + 1)
                        try {
                            // The copy keeps its "condition" and "delay", so each retry re-checks
                            // the condition and waits the delay again.
                            executeSingleAction(retryAction, activity, webView, onDismiss)
                        } catch (retryError: CancellationException) {
                            throw retryError
                        } catch (retryError: Exception) {
                            Log.e(TAG, "Retry ${currentRetry + 1} also failed for '$type'", retryError)
                        }
                    } else {
                        Log.e(TAG, "Max retries (3) exceeded for '$type' — giving up")
                    }
                }
                else -> {
                    Log.d(TAG, "Error action=continue — proceeding to next action")
                    val fallbackActions = onError.optJSONArray("fallbackActions")
                    if (fallbackActions != null && fallbackActions.length() > 0) {
                        // Fallbacks run sequentially; afterwards this method returns normally and
                        // the surrounding list goes on.
                        executeActions(fallbackActions, "sequential", activity, webView, onDismiss)
                    }
                }
            }
        }
    }

    /**
     * Evaluate a condition against PaywallStateManager state, falling back to
     * [ProductSelectionBridge] for selectedIndex fields.
     */
    private fun evaluateCondition(condition: JSONObject): Boolean {
        // Condition shape: field, operator (default "equals") and value, where a missing value is
        // passed on as null.
        val field = condition.optString("field", "")
        val operator = condition.optString("operator", "equals")
        val expected = condition.opt("value")

        // A condition without a field always passes.
        if (field.isEmpty()) return true

        // Reflective lookup, so the condition can read PaywallStateManager state when that class
        // is present. If the class or its getState method cannot be found, the fallback below is
        // used; a null result is passed on as the current value.
        val currentValue: Any? = try {
            // Try to resolve from PaywallStateManager first (used internally by Compose renderer)
            val cls = Class.forName("io.selrator.compose.ui.PaywallStateManager")
            val instance = cls.getField("INSTANCE").get(null)
            val getStateMethod = cls.getMethod("getState", String::class.java)
            getStateMethod.invoke(instance, field)
        } catch (_: Exception) {
            // Only selectedIndex fields, with or without the "state:" prefix, have a fallback
            // source, which is ProductSelectionBridge.
            if (field.startsWith("state:selectedIndex") || field.startsWith("selectedIndex")) {
                ProductSelectionBridge.getState(field)
            } else {
                Log.w(TAG, "Cannot resolve condition field '$field' — passing by default")
                // Unresolvable fields pass, so the action runs instead of being skipped.
                return true
            }
        }

        // The comparison itself is delegated to ValueUtils with the current and expected values.
        return ValueUtils.evaluateConditionOperator(operator, currentValue, expected)
    }
}
