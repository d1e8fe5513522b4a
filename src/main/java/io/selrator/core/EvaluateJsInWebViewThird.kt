/*
 * Evaluates the captured script in the captured WebView without a result callback.
 */
package io.selrator.core

import android.webkit.WebView

// Construction-arg closure.
internal class EvaluateJsInWebViewThird(private val webView: WebView, private val js: String) {
    operator fun invoke() = webView.evaluateJavascript(js, null)
}
