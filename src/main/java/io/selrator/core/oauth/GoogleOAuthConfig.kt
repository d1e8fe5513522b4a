/*
 * Holds Google Sign-In client IDs for web, Android and iOS, built either by kotlinx.serialization
 * from the snake_case keys or by fromMap from an untyped map, with missing fields left null.
 * clientIdForAndroid and isValid look only at the web and Android IDs, so a config with only an
 * iOS ID counts as invalid.
 */
package io.selrator.core.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Google Sign-In OAuth 配置。
 *
 * Android 客戶端建議優先使用 [clientIdForAndroid]。
 *
 * @property webClientId Web OAuth Client ID
 * @property androidClientId Android OAuth Client ID
 * @property iosClientId iOS OAuth Client ID
 */
@Serializable
data class GoogleOAuthConfig(
    @SerialName("web_client_id")
    val webClientId: String? = null,

    @SerialName("android_client_id")
    val androidClientId: String? = null,

    @SerialName("ios_client_id")
    val iosClientId: String? = null,
) {
    /**
     * A value of the wrong type, such as a number under web_client_id, becomes null instead of
     * throwing, which can then make isValid false.
     */
    companion object {
        /**
         * 從 Map<String, Any> 建立配置，非字串的值視為 null。
         */
        fun fromMap(map: Map<String, Any>): GoogleOAuthConfig =
            GoogleOAuthConfig(
                webClientId = map["web_client_id"] as? String,
                androidClientId = map["android_client_id"] as? String,
                iosClientId = map["ios_client_id"] as? String,
            )
    }

    /**
     * Android 客戶端登入使用的 client ID。
     *
     * 優先回傳 `androidClientId`，fallback 到 `webClientId`。
     */
    val clientIdForAndroid: String?
        get() = androidClientId ?: webClientId

    /**
     * 檢查配置是否有效（至少需要 web 或 android client ID）。
     */
    val isValid: Boolean
        get() = webClientId != null || androidClientId != null
}
