/*
 * Four optional sides, each null when absent; JSON parsing goes through PaddingTypeAdapter.
 */
package io.selrator.core.models

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(PaddingTypeAdapter::class)
data class Padding(
    val top: Float? = null,
    val right: Float? = null,
    val bottom: Float? = null,
    val left: Float? = null,
)
