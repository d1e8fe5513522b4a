/*
 * Converts a Gson element into a UnitValue from a bare number, a numeric string or a {value, unit}
 * object; any other shape yields null, and a missing unit becomes "px".
 */
package io.selrator.core.models

import com.google.gson.JsonElement

/**
 * 値とユニットを表すデータクラス。
 * JSON では { "value": 10, "unit": "px" } の形式。
 * 数値のみの場合も対応 (unit 省略時は "px" デフォルト)。
 */
data class UnitValue(
    val value: Float,
    val unit: String = "px"
) {
    companion object {
        fun fromJson(element: JsonElement?): UnitValue? {
            if (element == null || element.isJsonNull) return null

            if (element.isJsonPrimitive) {
                val primitive = element.asJsonPrimitive
                return if (primitive.isNumber) {
                    UnitValue(value = primitive.asFloat, unit = "px")
                } else if (primitive.isString) {
                    // A string such as "12.5" becomes 12.5 px; a non-numeric string gives null
                    // instead of throwing.
                    val numValue = primitive.asString.toFloatOrNull()
                    numValue?.let { UnitValue(value = it, unit = "px") }
                } else null
            }

            if (element.isJsonObject) {
                val obj = element.asJsonObject
                val valueElement = obj.get("value") ?: return null
                // A JSON null, object or array under "value" is rejected here, because none of
                // them is a primitive.
                if (!valueElement.isJsonPrimitive) return null
                return UnitValue(
                    value = valueElement.asString.toFloatOrNull() ?: return null,
                    unit = obj.get("unit")?.let { if (it.isJsonNull) "px" else it.asString } ?: "px"
                )
            }

            return null
        }
    }
}
