/*
 * A size is either a number with a unit or a text keyword.
 */
package io.selrator.core.models

sealed class SizeValue {
    data class Number(val value: Float, val unit: String = "px") : SizeValue()
    data class Text(val value: String) : SizeValue()

    /**
     * Text gives null; Number maps straight to a UnitValue.
     */
    fun toUnitValue(): UnitValue? = when (this) {
        is Number -> UnitValue(value, unit)
        is Text -> null
    }
}
