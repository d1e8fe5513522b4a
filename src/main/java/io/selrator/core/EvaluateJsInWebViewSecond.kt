/*
 * Runs the captured script in the captured WebView, ignoring any returned value.
 */
package io.selrator.core

import android.webkit.WebView

// Construction-arg closure.
internal class EvaluateJsInWebViewSecond(private val webView: WebView, private val js: String) {
    operator fun invoke() = webView.evaluateJavascript(js, null)
}
