/*
 * Chooses which Google OAuth client ID Android should use.
 */
package io.selrator.core.models

data class GoogleOAuthProviderConfig(
    val webClientId: String? = null,
    val androidClientId: String? = null,
    val iosClientId: String? = null
) {
    /** The client ID to use on Android. Falls back to the web client ID. */
    val clientIdForAndroid: String?
        get() = androidClientId ?: webClientId

    /**
     * False only when both the Android and web IDs are null; the iOS ID plays no part.
     */
    val isValid: Boolean
        get() = clientIdForAndroid != null
}
