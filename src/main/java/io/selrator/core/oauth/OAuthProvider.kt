/*
 * Names the sign-in providers, each with a label for display.
 */
package io.selrator.core.oauth

/**
 * Supported OAuth providers.
 */
enum class OAuthProvider(val displayName: String) {
    GOOGLE("Google"),
    APPLE("Apple"),
    FACEBOOK("Facebook");

    companion object {
        /**
         * Matches entry names ignoring case, so "apple" gives APPLE, and unknown text gives null.
         */
        fun fromString(value: String): OAuthProvider? {
            return entries.find { it.name.equals(value, ignoreCase = true) }
        }
    }
}
