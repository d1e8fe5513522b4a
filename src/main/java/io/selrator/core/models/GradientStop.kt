package io.selrator.core.models

import com.google.gson.annotations.SerializedName

/** A single stop in a gradient. */
data class GradientStop(
    val color: String,
    @SerializedName(value = "position", alternate = ["offset"]) val position: Float? = null,
    val resolvedColor: String? = null
)
