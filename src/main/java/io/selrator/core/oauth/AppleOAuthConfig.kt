/*
 * Apple sign-in service id and redirect URI, read from snake_case keys by serialization or from a
 * map.
 */
package io.selrator.core.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppleOAuthConfig(
    @SerialName("service_id")
    val serviceId: String? = null,
    @SerialName("redirect_uri")
    val redirectUri: String? = null
) {
    fun isValid(): Boolean {
        // Blank strings count as missing, so whitespace-only values fail.
        return !serviceId.isNullOrBlank() && !redirectUri.isNullOrBlank()
    }

    companion object {
        fun fromMap(map: Map<String, Any>): AppleOAuthConfig {
            // Absent or non-string entries become null instead of throwing.
            return AppleOAuthConfig(
                serviceId = map["service_id"] as? String,
                redirectUri = map["redirect_uri"] as? String
            )
        }
    }
}
