package io.selrator.core.models

/** Image configuration for a fill (used in image-type backgrounds). */
data class ImageFillConfig(
    val url: String = "",
    val fit: String = "cover",
    val position: String = "center",
    val opacity: Float? = null
)
