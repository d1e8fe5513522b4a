/*
 * Runs the script in the web view and ignores the returned value.
 */
package io.selrator.core

import android.webkit.WebView

internal fun evaluateJs14(webView: WebView, js: String) {
    webView.evaluateJavascript(js, null)
}
