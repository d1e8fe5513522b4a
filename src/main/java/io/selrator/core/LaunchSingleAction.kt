/*
 * Forwards one action object, with the activity, optional web view and callback, to the executor's
 * single-action handler.
 */
package io.selrator.core

import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject

internal suspend fun launchSingleAction(
    action: JSONObject,
    activity: Activity,
    webView: WebView?,
    onDismiss: (() -> Unit)?,
) {
    PostPurchaseActionExecutor.executeSingleAction(action, activity, webView, onDismiss)
}
