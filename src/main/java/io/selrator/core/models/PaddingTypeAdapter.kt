/*
 * Reads Padding from JSON leniently, accepting each side as a bare number or an object wrapping it
 * under "value", and leaving unreadable sides null.
 */
package io.selrator.core.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class PaddingTypeAdapter : JsonDeserializer<Padding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Padding {
        // Null or non-object input yields an all-null Padding instead of throwing.
        if (json == null || json.isJsonNull) return Padding()
        if (!json.isJsonObject) return Padding()
        val obj = json.asJsonObject
        return Padding(
            top = parseSide(obj.get("top")),
            right = parseSide(obj.get("right")),
            bottom = parseSide(obj.get("bottom")),
            left = parseSide(obj.get("left")),
        )
    }

    // A side is either a plain number or an object holding the number under "value".
    private fun parseSide(element: JsonElement?): Float? {
        if (element == null || element.isJsonNull) return null
        return when {
            element.isJsonPrimitive -> element.asFloat
            // Example: {"top":8,"left":{"value":4}} gives top 8, left 4, right and bottom null; a
            // wrapper lacking a primitive "value" also gives null.
            element.isJsonObject -> element.asJsonObject.get("value")?.takeIf { it.isJsonPrimitive }?.asFloat
            else -> null
        }
    }
}
