/*
 * Optional sheet sizing; a null field means no value was given.
 */
package io.selrator.core.models

data class SheetConfig(
    val heightPercent: Int? = null,
    val cornerRadius: Int? = null,
)
