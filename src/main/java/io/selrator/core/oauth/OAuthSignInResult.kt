/*
 * Reports how a sign-in ended: success with the user's identity and tokens, an error with its
 * cause, or cancellation.
 */
package io.selrator.core.oauth

sealed class OAuthSignInResult {
    /**
     * Unlike OAuthResult, a success here always has a userId.
     */
    data class Success(
        val provider: OAuthProvider,
        val userId: String,
        val email: String?,
        val name: String?,
        val idToken: String?,
        val accessToken: String?
    ) : OAuthSignInResult()

    data class Error(
        val provider: OAuthProvider,
        val error: Throwable
    ) : OAuthSignInResult()

    data class Cancelled(
        val provider: OAuthProvider
    ) : OAuthSignInResult()
}
