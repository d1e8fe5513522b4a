/*
 * Opens a checkout URL either in a Custom Tab or in an external browser, chosen by the action's
 * checkoutOpenMode field.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent

import org.json.JSONObject

// Reads $checkoutOpenMode off the action; defaults to external_browser when
// no mode is given.
internal class OpenCheckoutUrl(private val action: JSONObject, private val activity: Activity, private val url: String) {
    operator fun invoke() {
        // Any value other than in_app_browser takes the external-browser branch, not just a
        // missing field.
        val mode = action.optString("checkoutOpenMode", "external_browser")
        if (mode == "in_app_browser") {
            try {
                CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .launchUrl(activity, Uri.parse(url))
            } catch (e: Exception) {
                // Custom Tabs unavailable — fall back.
                Log.w("PostPurchaseActions", "Custom Tabs unavailable — falling back to external browser", e)
                // This fallback intent carries no FLAG_ACTIVITY_NEW_TASK, unlike the external
                // branch below.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        } else {
            // NEW_TASK starts the viewer in its own task rather than the caller's.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
