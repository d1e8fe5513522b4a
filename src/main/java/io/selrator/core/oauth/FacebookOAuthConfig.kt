/*
 * Holds the Facebook SDK settings, built either by kotlinx.serialization from the snake_case keys
 * or by fromMap from a loosely typed map, with absent fields left null; isValid checks only for an
 * app ID.
 */
package io.selrator.core.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Facebook SDK OAuth 配置。
 *
 * @property appId Facebook App ID
 * @property clientToken Facebook Client Token
 */
@Serializable
data class FacebookOAuthConfig(
    @SerialName("app_id")
    val appId: String? = null,

    @SerialName("client_token")
    val clientToken: String? = null,
) {
    companion object {
        /**
         * 從 Map<String, Any> 建立配置，非字串的值視為 null。
         */
        fun fromMap(map: Map<String, Any>): FacebookOAuthConfig =
            FacebookOAuthConfig(
                appId = map["app_id"] as? String,
                clientToken = map["client_token"] as? String,
            )
    }

    /**
     * 檢查配置是否有效（至少需要 app_id）。
     */
    val isValid: Boolean
        get() = appId != null
}
