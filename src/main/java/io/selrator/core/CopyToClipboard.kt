/*
 * Replaces the system clipboard's primary clip with the text as plain text under a fixed label.
 */
package io.selrator.core

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager

fun copyToClipboard(activity: Activity, text: String) {
    val clipboard = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
}
