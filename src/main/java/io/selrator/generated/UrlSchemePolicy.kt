/*
 * Enumerates URL scheme policies, each carrying a fixed hyphenated string value.
 */
package io.selrator.generated

enum class UrlSchemePolicy(val value: String) {
    WEB_ONLY("web-only"),
    ALLOW_DEEPLINK("allow-deeplink"),
}
