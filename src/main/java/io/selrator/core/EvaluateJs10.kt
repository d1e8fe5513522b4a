/*
 * Runs the script in the given web view, discarding its result.
 */
package io.selrator.core

import android.webkit.WebView

internal fun evaluateJs10(webView: WebView, js: String) {
    webView.evaluateJavascript(js, null)
}
