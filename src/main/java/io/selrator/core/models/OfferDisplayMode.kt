/*
 * Gson maps the lowercase JSON strings "automatic", "always" and "never" to these constants.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName

enum class OfferDisplayMode {
    @SerializedName("automatic")
    AUTOMATIC,

    @SerializedName("always")
    ALWAYS,

    @SerializedName("never")
    NEVER
}
