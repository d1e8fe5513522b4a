/*
 * Starts one child coroutine per action object in the receiver scope, so the actions run
 * concurrently, not one after another.
 */
package io.selrator.core

import android.app.Activity
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

internal fun CoroutineScope.launchActions(
    actions: JSONArray,
    activity: Activity,
    webView: WebView?,
    onDismiss: (() -> Unit)?,
) {
    for (i in 0 until actions.length()) {
        // Entries that are not objects are skipped.
        val action = actions.optJSONObject(i) ?: continue
        launch {
            launchSingleAction(action, activity, webView, onDismiss)
        }
    }
}
