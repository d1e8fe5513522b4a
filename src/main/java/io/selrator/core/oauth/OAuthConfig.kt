/*
 * Holds optional Google, Facebook and Apple sign-in settings, filled either by kotlinx
 * serialization or by fromMap from a loosely typed map. A provider counts as present when its
 * entry is non-null, but as configured only when its own isValid check also passes.
 */
package io.selrator.core.oauth

import kotlinx.serialization.Serializable

/**
 * OAuth provider configurations for all providers
 */
@Serializable
data class OAuthConfig(
    val google: GoogleOAuthConfig? = null,
    val facebook: FacebookOAuthConfig? = null,
    val apple: AppleOAuthConfig? = null
) {
    /**
     * Checks presence only, so a provider whose settings fail isValid still makes this true.
     */
    fun hasAnyProvider(): Boolean = google != null || facebook != null || apple != null

    /**
     * A missing provider and an invalid one both give false.
     */
    fun isProviderConfigured(provider: OAuthProvider): Boolean = when (provider) {
        OAuthProvider.GOOGLE -> google?.isValid == true
        OAuthProvider.FACEBOOK -> facebook?.isValid == true
        OAuthProvider.APPLE -> apple?.isValid() == true
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromMap(map: Map<String, Any?>?): OAuthConfig? {
            // A null map gives null, but an empty map gives a config with every provider null.
            if (map == null) return null

            // A missing key or a non-map value becomes null through the safe cast, and the map's
            // entries are not type-checked.
            val googleMap = map["google"] as? Map<String, Any>
            val facebookMap = map["facebook"] as? Map<String, Any>
            val appleMap = map["apple"] as? Map<String, Any>

            return OAuthConfig(
                google = googleMap?.let { GoogleOAuthConfig.fromMap(it) },
                facebook = facebookMap?.let { FacebookOAuthConfig.fromMap(it) },
                apple = appleMap?.let { AppleOAuthConfig.fromMap(it) }
            )
        }
    }
}
