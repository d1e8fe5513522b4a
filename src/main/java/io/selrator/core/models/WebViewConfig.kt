/*
 * Serializable web view settings whose fields all default to null when absent.
 */
package io.selrator.core.models

import kotlinx.serialization.Serializable

@Serializable
data class WebViewConfig(
    val jsBundle: String? = null,
    val preloadStrategy: String? = null,
    val preloadDelayMs: Int? = null
)
