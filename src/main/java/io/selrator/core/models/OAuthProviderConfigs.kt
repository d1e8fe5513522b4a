/*
 * Holds optional Google, Facebook and Apple OAuth settings and reports whether any of them, or one
 * named provider, is usable.
 */
package io.selrator.core.models

/**
 * Collection of OAuth provider configurations
 */
data class OAuthProviderConfigs(
    val google: GoogleOAuthProviderConfig? = null,
    val facebook: FacebookOAuthProviderConfig? = null,
    val apple: AppleOAuthProviderConfig? = null
) {
    /**
     * Check if any OAuth provider is configured
     */
    fun hasAnyProvider(): Boolean {
        // This only checks that a config is present, so a config whose isValid() returns false
        // still counts.
        return google != null || facebook != null || apple != null
    }

    /**
     * Check if a specific provider is configured
     */
    fun isProviderConfigured(provider: String): Boolean {
        // Names are matched without case, so "Apple" works; any unknown name gives false.
        return when (provider.lowercase()) {
            "google" -> google?.isValid == true
            "facebook" -> facebook?.isValid() == true
            "apple" -> apple?.isValid == true
            else -> false
        }
    }
}
