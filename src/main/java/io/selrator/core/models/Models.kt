/*
 * Adds a Gson JsonObject lookup that reads plain primitives and dynamic-value defaults alike.
 */
package io.selrator.core.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Returns the primitive stored under [key], or the primitive "default" of a
 * dynamic value object (one with "_isDynamic" set to true); null otherwise.
 */
internal fun JsonObject.scalar(key: String): JsonElement? {
  val element = this[key]
  // A missing key and an explicit JSON null both return null here.
  val primitiveOrDynamic = element.takeUnless { it?.isJsonNull == true } ?: return null
  if (primitiveOrDynamic.isJsonPrimitive) return primitiveOrDynamic
  val dynamicObject = primitiveOrDynamic as? JsonObject ?: return null
  // An absent or non-primitive _isDynamic flag counts as false, so ordinary nested objects yield
  // null.
  val isDynamic = dynamicObject["_isDynamic"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
  if (!isDynamic) return null
  val defaultElement = dynamicObject["default"]

  if (defaultElement == null || defaultElement.isJsonNull) {
    return null
  }

  // A default that is an object or array yields null, not the element.
  return if (defaultElement.isJsonPrimitive) defaultElement else null
}
