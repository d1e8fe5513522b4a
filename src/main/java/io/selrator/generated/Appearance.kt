/*
 * Groups optional appearance settings in one serializable value, each null unless given.
 */
package io.selrator.generated

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin builds this class's serializer, so decoding accepts input
 * missing any property and uses its default.
 */
@Serializable
data class Appearance(
    val fill: FillValue? = null,
    val backgroundColor: String? = null,
    val backgroundColorObj: BackgroundColorObject? = null,
    val shape: String? = null,
    val cornerRadius: Double? = null,
    val borderRadius: Double? = null,
    val opacity: Double? = null,
    val typography: Typography? = null,
    val transform: Transform? = null,
    val border: Border? = null,
    val shadow: Shadow? = null
)
