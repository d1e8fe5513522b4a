/*
 * Evaluates the script in the web view without a result callback.
 */
package io.selrator.core

import android.webkit.WebView

internal fun evaluateJs13(webView: WebView, js: String) {
    webView.evaluateJavascript(js, null)
}
