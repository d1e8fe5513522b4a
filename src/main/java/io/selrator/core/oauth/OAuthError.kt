/*
 * Gives OAuth failures one sealed hierarchy, so callers can catch OAuthError and use an exhaustive
 * when over its cases, each with a fixed readable message.
 */
package io.selrator.core.oauth

/**
 * OAuth-related errors
 */
sealed class OAuthError(message: String) : Exception(message) {
    class ProviderNotConfigured(provider: OAuthProvider) : 
        OAuthError("OAuth provider '${provider.displayName}' is not configured")
    
    class ProviderNotAvailable(provider: OAuthProvider, reason: String) : 
        OAuthError("${provider.displayName} Sign-In is not available: $reason")
    
    /**
     * These are singletons, so they are matched by identity or is.
     */
    object UserCancelled : OAuthError("User cancelled the authentication")
    
    /**
     * Only the cause's message is kept; the cause is not passed to Exception.
     */
    class NetworkError(cause: Throwable) : OAuthError("Network error: ${cause.message}")
    
    object InvalidResponse : OAuthError("Invalid response from OAuth provider")
    
    class Unknown(message: String) : OAuthError(message)
}
