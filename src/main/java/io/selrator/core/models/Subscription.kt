/*
 * A user's subscription record, with snake_case JSON keys mapped by Gson; expiresAt may be null.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Subscription(
    val id: String,
    @SerializedName("product_id") val productId: String,
    val status: String,
    @SerializedName("expires_at") val expiresAt: Date?
)
