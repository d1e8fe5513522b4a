package io.selrator.core.models

/**
 * Optional popup sizing settings; a null field means no value was given.
 */
data class PopupConfig(
    val widthPercent: Int? = null,
    val heightPercent: Int? = null,
    val cornerRadius: Int? = null
)
