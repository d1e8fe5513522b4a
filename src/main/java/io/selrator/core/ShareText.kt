/*
 * Opens the system share chooser for a plain-text message.
 */
package io.selrator.core

import android.app.Activity
import android.content.Intent

fun shareText(activity: Activity, shareTitle: String, shareMessage: String) {
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareMessage)
        // An empty title is left out of the intent; the chooser gets the title as given.
        if (shareTitle.isNotEmpty()) {
            putExtra(Intent.EXTRA_TITLE, shareTitle)
        }
    }
    val chooser = Intent.createChooser(shareIntent, shareTitle)
    activity.startActivity(chooser)
}
