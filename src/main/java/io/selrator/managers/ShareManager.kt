/*
 * Builds a plain-text ACTION_SEND intent from optional text, url and title, wraps it in the system
 * chooser and launches it from the held context.
 */
package io.selrator.managers

import android.content.Context
import android.content.Intent

/**
 * Handles native sharing via ACTION_SEND chooser.
 */
class ShareManager(private val context: Context) {

    /**
     * Opens the native Android share sheet with a plain-text intent.
     * Non-blank text and url are joined with a blank line into the shared text.
     */
    fun share(title: String?, text: String?, url: String?) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            // Compose payload from provided text and url while ignoring null/blank input.
            val parts = mutableListOf<String>()
            if (!text.isNullOrBlank()) parts.add(text)
            if (!url.isNullOrBlank()) parts.add(url)
            // Text "Hi" and url "U" give "Hi", a blank line, then "U"; if both are blank the extra
            // is still set, to an empty string.
            val message = parts.joinToString("\n\n")
            putExtra(Intent.EXTRA_TEXT, message)
            if (!title.isNullOrBlank()) {
                putExtra(Intent.EXTRA_TITLE, title)
            }
        }
        val shareIntent = Intent.createChooser(sendIntent, title)
        // NEW_TASK lets the launch succeed when the held context is not an Activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(shareIntent)
    }

    /**
     * Returns true; sharing is always reported as supported.
     */
    fun isSupported(): Boolean = true
}
