/*
 * Gson deserializer that turns a JSON object into an AbsolutePosition. Each coordinate may be a
 * number, a numeric string, or an object with a "value" field. Units default to "px". Any missing
 * or unusable coordinate makes the whole result null instead of throwing an error.
 */
package io.selrator.core.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Custom Type Adapter to handle both object format and direct number format for x and y
 */
class AbsolutePositionTypeAdapter : JsonDeserializer<AbsolutePosition> {
    /**
     * Returns null for every shape it cannot map, so callers must handle a null position for
     * malformed JSON.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): AbsolutePosition? {
        if (json == null || json.isJsonNull) {
            return null
        }

        // A JSON array or a bare primitive is not a position, so it also maps to null.
        if (!json.isJsonObject) {
            return null
        }

        val jsonObject = json.asJsonObject

        // Handle x coordinate
        val x = jsonObject.get("x")?.let { xElement ->
            when {
                // Because let is inline, each return null in this lambda exits deserialize itself,
                // so one bad coordinate discards the whole position.
                xElement.isJsonPrimitive -> {
                    // Direct number or numeric string value
                    if (xElement.asJsonPrimitive.isNumber) {
                        xElement.asFloat
                    } else if (xElement.asJsonPrimitive.isString) {
                        // A numeric string such as "12.5" becomes 12.5f, while text like "auto"
                        // fails toFloatOrNull and yields null.
                        xElement.asString.toFloatOrNull() ?: return null
                    } else {
                        return null
                    }
                }
                // For the object form, e.g. {"value": 40}, only the value field is read and any
                // other keys are ignored.
                xElement.isJsonObject -> {
                    // Object with value property
                    val valueElement = xElement.asJsonObject.get("value")
                    if (valueElement != null && valueElement.isJsonPrimitive) {
                        valueElement.asString.toFloatOrNull() ?: return null
                    } else {
                        return null
                    }
                }
                else -> return null
            }
        } ?: return null

        // Handle y coordinate
        val y = jsonObject.get("y")?.let { yElement ->
            when {
                // Accepts exactly the same formats as the x branch, so change both together.
                yElement.isJsonPrimitive -> {
                    // Direct number or numeric string value
                    if (yElement.asJsonPrimitive.isNumber) {
                        yElement.asFloat
                    } else if (yElement.asJsonPrimitive.isString) {
                        yElement.asString.toFloatOrNull() ?: return null
                    } else {
                        return null
                    }
                }
                yElement.isJsonObject -> {
                    // Object with value property
                    val valueElement = yElement.asJsonObject.get("value")
                    if (valueElement != null && valueElement.isJsonPrimitive) {
                        valueElement.asString.toFloatOrNull() ?: return null
                    } else {
                        return null
                    }
                }
                else -> return null
            }
        } ?: return null

        // Handle units (optional)
        val xUnit = jsonObject.get("xUnit")?.let { xUnitElement ->
            if (xUnitElement.isJsonNull) "px" else xUnitElement.asString ?: "px"
        } ?: "px"

        // A missing key and an explicit JSON null both fall back to "px", matching the
        // AbsolutePosition defaults.
        val yUnit = jsonObject.get("yUnit")?.let { yUnitElement ->
            if (yUnitElement.isJsonNull) "px" else yUnitElement.asString ?: "px"
        } ?: "px"

        return AbsolutePosition(x, y, xUnit, yUnit)
    }
}
