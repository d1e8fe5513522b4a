/*
 * Holds Facebook app settings, valid whenever appId is non-blank, whatever clientToken is.
 */
package io.selrator.core.models

data class FacebookOAuthProviderConfig(
    val appId: String? = null,
    val clientToken: String? = null
) {
    fun isValid(): Boolean = !appId.isNullOrBlank()
}
