/*
 * Runs the captured script in the captured WebView, discarding its result.
 */
package io.selrator.core

import android.webkit.WebView

internal class EvaluateJsInWebView(private val webView: WebView, private val js: String) {
    operator fun invoke() = webView.evaluateJavascript(js, null)
}
