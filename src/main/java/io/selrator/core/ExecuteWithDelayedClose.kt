/*
 * Runs the post-purchase actions, then, unless one of them closes the screen itself, finishes the
 * activity after the delay (at once when it is not positive) and calls the dismiss callback.
 */
package io.selrator.core

import android.app.Activity
import android.webkit.WebView
import org.json.JSONArray

suspend fun executeWithDelayedClose(
    actions: JSONArray,
    executionMode: String,
    activity: Activity,
    webView: WebView?,
    onDismiss: (() -> Unit)?,
    delayBeforeClose: Long,
) {
    PostPurchaseActionExecutor.executeActions(actions, executionMode, activity, webView, onDismiss)

    // Without a close action, dismiss after the configured delay
    if (PostPurchaseActionExecutor.hasCloseAction(actions)) {
        return
    }

    // A zero or negative delay closes at once.
    delayedDismiss(delayBeforeClose, activity, onDismiss)
}
