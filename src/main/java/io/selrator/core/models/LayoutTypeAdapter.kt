/*
 * Turns a JSON value into a LayoutType case-insensitively, falling back to HUG for anything
 * unrecognised.
 */
package io.selrator.core.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class LayoutTypeAdapter : JsonDeserializer<LayoutType> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LayoutType {
        // A missing or JSON null value yields HUG instead of failing.
        if (json == null || json.isJsonNull) return LayoutType.HUG
        // Objects and arrays skip string reading; "FILL" lowercases to "fill", giving FILL.
        val raw = if (json.isJsonPrimitive) json.asString.lowercase() else "hug"
        return when (raw) {
            "fill" -> LayoutType.FILL
            "fixed" -> LayoutType.FIXED
            else -> LayoutType.HUG
        }
    }
}
