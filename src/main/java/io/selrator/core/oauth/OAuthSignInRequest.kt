/*
 * Describes what each provider needs to start a sign-in: a prepared intent, permissions to ask
 * for, or an auth URL and redirect.
 */
package io.selrator.core.oauth

import android.content.Intent

sealed class OAuthSignInRequest {
    data class Google(val signInIntent: Intent) : OAuthSignInRequest()
    data class Facebook(val permissions: List<String> = listOf("public_profile", "email")) : OAuthSignInRequest()
    data class Apple(val authUrl: String, val redirectUri: String) : OAuthSignInRequest()
}
