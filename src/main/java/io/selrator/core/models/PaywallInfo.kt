/*
 * Holds an immutable snapshot of one paywall display: its identity, the experiment and variant
 * that chose it, its products, its close reason, and start and complete timestamps for three
 * loading phases. presentedAt takes the clock reading when the object is built, not when the
 * paywall is shown. Because every field is a val, any update needs a new instance, for example
 * through the data class copy(). The three duration getters are worked out again on each access
 * from their timestamp pairs.
 */
package io.selrator.core.models

import io.selrator.core.PaywallCloseReason

/**
 * Information about a paywall being displayed
 */
data class PaywallInfo(
    /** Paywall identifier */
    val identifier: String,

    /** Display name */
    val name: String? = null,

    /** When it was presented */
    val presentedAt: Long = System.currentTimeMillis(),

    /** Products available */
    val productIds: List<String> = emptyList(),

    /** ID of experiment that determined this paywall */
    val experimentId: String? = null,

    /** ID of variant shown */
    val variantId: String? = null,

    /** ID of offering displayed */
    val offeringIdentifier: String? = null,

    /** Placement identifier */
    val placementId: String? = null,

    /** Paywall URL */
    val url: String? = null,

    /** Time when paywall response load started (milliseconds) */
    val responseLoadStartTime: Long? = null,

    /** Time when paywall response load completed (milliseconds) */
    val responseLoadCompleteTime: Long? = null,

    /** Time when webview load started (milliseconds) */
    val webViewLoadStartTime: Long? = null,

    /** Time when webview load completed (milliseconds) */
    val webViewLoadCompleteTime: Long? = null,

    /** Time when product load started (milliseconds) */
    val productsLoadStartTime: Long? = null,

    /** Time when product load completed (milliseconds) */
    val productsLoadCompleteTime: Long? = null,

    /** Reason why the paywall was closed */
    val closeReason: PaywallCloseReason? = null,

    /** Presentation source type */
    val presentationSourceType: String? = null,

    /** Renderer version used to display this paywall */
    val rendererVersion: String? = null,

    /** Feature gating behavior */
    val featureGatingBehavior: String? = null
) {
    /** Duration of paywall response load in milliseconds */
    val responseLoadDuration: Long?
        get() = if (responseLoadStartTime != null && responseLoadCompleteTime != null)
            /**
             * Both timestamps are stable vals, so the null check smart-casts them to Long. For
             * example, a start of 1000 and a complete of 1450 give 450. If either timestamp is
             * missing, the getter returns null rather than a partial value.
             */
            responseLoadCompleteTime - responseLoadStartTime
        else null

    /** Duration of webview load in milliseconds */
    val webViewLoadDuration: Long?
        get() = if (webViewLoadStartTime != null && webViewLoadCompleteTime != null)
            /**
             * This uses the same rule as the response duration, applied to the webview timestamp
             * pair.
             */
            webViewLoadCompleteTime - webViewLoadStartTime
        else null

    /** Duration of product load in milliseconds */
    val productsLoadDuration: Long?
        get() = if (productsLoadStartTime != null && productsLoadCompleteTime != null)
            /**
             * This applies the same null-or-difference rule to the product load timestamps.
             */
            productsLoadCompleteTime - productsLoadStartTime
        else null
}
