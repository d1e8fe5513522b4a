package io.selrator.core.models

/**
 * Apple OAuth provider configuration.
 * Contains the Service ID and redirect URI for Sign in with Apple.
 *
 * @property serviceId Apple Service ID for OAuth
 * @property redirectUri OAuth redirect URI
 */
data class AppleOAuthProviderConfig(
    val serviceId: String? = null,
    val redirectUri: String? = null
) {
    /** Whether the Apple OAuth configuration is valid */
    val isValid: Boolean
        get() = !serviceId.isNullOrBlank() && !redirectUri.isNullOrBlank()
}
