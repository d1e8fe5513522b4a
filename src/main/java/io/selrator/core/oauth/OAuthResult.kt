/*
 * Carries the outcome of one provider sign-in and flattens it into a string-keyed map.
 */
package io.selrator.core.oauth

/**
 * Result of an OAuth sign-in operation.
 */
data class OAuthResult(
    val provider: OAuthProvider,
    val success: Boolean,
    val userId: String? = null,
    val email: String? = null,
    val name: String? = null,
    val idToken: String? = null,
    val accessToken: String? = null,
    val error: Throwable? = null,
) {
    /**
     * Provider is lowercased (GOOGLE gives "google"), error becomes its message, and null values
     * are dropped, so absent fields have no key at all.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "provider" to provider.name.lowercase(),
        "success" to success,
        "userId" to userId,
        "email" to email,
        "name" to name,
        "idToken" to idToken,
        "accessToken" to accessToken,
        "error" to error?.message,
    ).filterValues { it != null }
}
