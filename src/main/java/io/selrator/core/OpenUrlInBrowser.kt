/*
 * Opens the captured URL with an ACTION_VIEW intent started from the captured activity.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent
import android.net.Uri

internal class OpenUrlInBrowser(private val url: String, private val activity: Activity) {
    operator fun invoke() = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
