/*
 * Converts paywall component trees between Gson JSON and PaywallComponent objects in both
 * directions. Serializing writes the scalar fields directly and hands nested objects, children and
 * the properties map to the Gson context, so a null context yields only the scalars. Deserializing
 * first merges border settings into the raw appearance object and writes that merged object back
 * into the input tree. It then reads each field with a fallback default and builds the component
 * in one constructor call. Children go through the same context, so nested components get the same
 * border merging when this adapter handles PaywallComponent.
 */
package io.selrator.core.models

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import io.selrator.core.utils.GsonFactory
import java.lang.reflect.Type
import kotlinx.serialization.json.JsonElement as KJsonElement

/**
 * Gson type adapter for [PaywallComponent].
 *
 * Deserialization provides defaults for missing fields (id, type, componentLevel, visible,
 * appearance, layout, size, properties) and copies border settings from the top-level
 * "border" object or from "properties" into the appearance when the appearance lacks them.
 */
class PaywallComponentTypeAdapter : JsonDeserializer<PaywallComponent>, JsonSerializer<PaywallComponent> {

    override fun serialize(
        src: PaywallComponent,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // Optional scalars (name, templateId, role, compositeType) are written only when non-null,
        // while id, type, visible and componentLevel are always written.
        val obj = JsonObject()
        obj.addProperty("id", src.id)
        obj.addProperty("type", src.type)
        src.name?.let { obj.addProperty("name", it) }
        src.templateId?.let { obj.addProperty("templateId", it) }
        obj.addProperty("visible", src.visible)
        obj.addProperty("componentLevel", src.componentLevel)
        src.role?.let { obj.addProperty("role", it) }
        src.compositeType?.let { obj.addProperty("compositeType", it) }
        // Use default serializer for complex nested objects
        if (context == null) return obj
        // Everything from here on needs the context. With a null context the early return above
        // leaves out appearance, layout, size, children and every other nested field.
        obj.add("appearance", context.serialize(src.appearance))
        obj.add("layout", context.serialize(src.layout))
        obj.add("size", context.serialize(src.size))
        // Children keep their list order, and each one goes through context.serialize, which
        // reaches this adapter again if it is registered for PaywallComponent.
        src.children?.let { kids ->
            val arr = JsonArray()
            kids.forEach { arr.add(context.serialize(it)) }
            obj.add("children", arr)
        }
        src.absolutePosition?.let { obj.add("absolutePosition", context.serialize(it)) }
        src.capabilities?.let { obj.add("capabilities", context.serialize(it)) }
        src.border?.let { obj.add("border", context.serialize(it)) }
        src.shadow?.let { obj.add("shadow", context.serialize(it)) }
        src.transform?.let { obj.add("transform", context.serialize(it)) }
        src.tapBehavior?.let { obj.add("tapBehavior", context.serialize(it)) }
        src.position?.let { obj.add("position", context.serialize(it)) }
        src.zIndex?.let { obj.addProperty("zIndex", it) }
        src.selectedAppearance?.let { obj.add("selectedAppearance", context.serialize(it)) }
        src.selectedLayout?.let { obj.add("selectedLayout", context.serialize(it)) }
        src.selectedSize?.let { obj.add("selectedSize", context.serialize(it)) }
        src.selectedProperties?.let { selected ->
            val selectedObj = JsonObject()
            selected.forEach { (k, v) -> selectedObj.add(k, context.serialize(v)) }
            obj.add("selectedProperties", selectedObj)
        }
        // An empty properties map writes no key at all. Deserialize turns a missing properties key
        // back into an empty map, so the two forms read the same.
        if (src.properties.isNotEmpty()) {
            val propsObj = JsonObject()
            src.properties.forEach { (k, v) -> propsObj.add(k, context.serialize(v)) }
            obj.add("properties", propsObj)
        }
        return obj
    }

    /**
     * Builds a component in two phases: a raw JSON pass that fills missing appearance border keys,
     * then typed reads of each field. Every nested field falls back to a default or null when
     * absent, and most are skipped silently when the context is null.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PaywallComponent {
        // DEFENSIVE: Handle null JSON
        if (json == null || json.isJsonNull) {
            // A null or JSON-null element yields a component with empty id and type and the
            // constructor's defaults for everything else, instead of throwing.
            return PaywallComponent(
                id = "",
                type = ""
            )
        }

        // Anything other than a JSON object makes asJsonObject throw, so arrays and primitives are
        // not accepted as components.
        val obj = json.asJsonObject
        // Fallback: promote top-level border → appearance fields, then run property-based border fallbacks
        // (only when appearance fields are absent)
        val appearanceJson = obj.get("appearance")?.takeIf { !it.isJsonNull }?.asJsonObject
            ?: JsonObject()

        // Top-level "border" object (border.width, border.color, etc.)
        val borderObj = obj.get("border")?.takeIf { !it.isJsonNull }?.asJsonObject
        // The two fallbacks are exclusive: when a top-level border object exists, property-based
        // border keys are never consulted, even if border.width is zero and nothing gets promoted.
        if (borderObj != null) {
            // A missing or non-primitive width counts as 0, which disables promotion entirely.
            // Example: border {width: 2, color: "red"} with an appearance lacking both keys gives
            // appearance borderColor "red" and borderWidth 2. With width 0 the appearance is left
            // as it is.
            val width = borderObj.get("width")?.let { if (it.isJsonPrimitive) it.asFloat else null } ?: 0f
            if (width > 0f) {
                // Each key is filled only when the appearance lacks it or holds JSON null, so
                // explicit appearance values always win over the border object.
                if (!appearanceJson.has("borderColor") || appearanceJson.get("borderColor").isJsonNull) {
                    borderObj.get("color")?.let { appearanceJson.add("borderColor", it) }
                }
                if (!appearanceJson.has("borderWidth") || appearanceJson.get("borderWidth").isJsonNull) {
                    // The raw width element is copied unchanged, unlike the properties path, which
                    // writes the parsed Float.
                    appearanceJson.add("borderWidth", borderObj.get("width"))
                }
                if (!appearanceJson.has("borderStyle") || appearanceJson.get("borderStyle").isJsonNull) {
                    borderObj.get("style")?.let { appearanceJson.add("borderStyle", it) }
                }
                if (!appearanceJson.has("cornerRadius") || appearanceJson.get("cornerRadius").isJsonNull) {
                    // Only the uniform radius is promoted
                    borderObj.get("radius")?.let { radiusEl ->
                        radiusEl.takeIf { it.isJsonObject }?.asJsonObject?.let { r ->
                            r.get("uniform")?.let { appearanceJson.add("cornerRadius", it) }
                        }
                    }
                }
                // The resolved color is copied independently of color, so either one may be
                // promoted without the other.
                if (!appearanceJson.has("borderColorResolved") || appearanceJson.get("borderColorResolved").isJsonNull) {
                    borderObj.get("resolvedColor")?.let { appearanceJson.add("borderColorResolved", it) }
                }
            }
        } else {
            // Top-level border object absent — try property-based border fallbacks
            val propertiesJson = obj.get("properties")?.takeIf { it.isJsonObject }?.asJsonObject
            if (propertiesJson != null) {
                val propBorderWidth = propertiesJson.get("borderWidth")
                val propBorderColor = propertiesJson.get("borderColor")
                val propBorderColorResolved = propertiesJson.get("borderColorResolved")
                val propBorderStyle = propertiesJson.get("borderStyle")
                val propCornerRadius = propertiesJson.get("cornerRadius")
                // Promotion from properties needs a width that parseLenientFloat turns into a
                // value above zero. A null result, or a width of 0 or less, leaves the appearance
                // untouched.
                val hasFunctionalBorder = run {
                    val w = GsonFactory.parseLenientFloat(propBorderWidth)
                    w != null && w > 0f
                }
                if (hasFunctionalBorder) {
                    if (!appearanceJson.has("borderWidth") || appearanceJson.get("borderWidth").isJsonNull) {
                        // Writes the parsed Float rather than the raw element, so the appearance
                        // receives a numeric value whatever form parseLenientFloat accepted.
                        val w = GsonFactory.parseLenientFloat(propBorderWidth)
                        if (w != null) appearanceJson.addProperty("borderWidth", w)
                    }
                    // Colors and style are copied only as primitives, so an object or array under
                    // these property keys is ignored.
                    if ((!appearanceJson.has("borderColor") || appearanceJson.get("borderColor").isJsonNull) && propBorderColor != null &&
                        !propBorderColor.isJsonNull && propBorderColor.isJsonPrimitive) {
                        appearanceJson.add("borderColor", propBorderColor)
                    }
                    if ((!appearanceJson.has("borderColorResolved") || appearanceJson.get("borderColorResolved").isJsonNull) && propBorderColorResolved != null &&
                        !propBorderColorResolved.isJsonNull && propBorderColorResolved.isJsonPrimitive) {
                        appearanceJson.add("borderColorResolved", propBorderColorResolved)
                    }
                    if ((!appearanceJson.has("borderStyle") || appearanceJson.get("borderStyle").isJsonNull) && propBorderStyle != null) {
                        propBorderStyle.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { appearanceJson.add("borderStyle", it) }
                    }
                    // cornerRadius is parsed the same lenient way, and a value that yields null is
                    // skipped without affecting the other keys.
                    if (!appearanceJson.has("cornerRadius") || appearanceJson.get("cornerRadius").isJsonNull) {
                        val r = GsonFactory.parseLenientFloat(propCornerRadius)
                        if (r != null) appearanceJson.addProperty("cornerRadius", r)
                    }
                }
            }
        }

        // Write the merged appearance back before parsing it
        obj.add("appearance", appearanceJson)

        // Defensive extraction with defaults
        val id = obj.scalar("id")?.asString ?: ""
        // Missing id and type become empty strings, visible defaults to true and componentLevel to
        // "atomic", while the optional scalars stay null.
        val type = obj.scalar("type")?.asString ?: ""
        val name = obj.scalar("name")?.asString
        val templateId = obj.scalar("templateId")?.asString
        val visible = obj.scalar("visible")?.asBoolean ?: true
        val componentLevel = obj.scalar("componentLevel")?.asString ?: "atomic"
        val role = obj.scalar("role")?.asString
        val compositeType = obj.scalar("compositeType")?.asString

        // Complex fields with defaults - all optional to prevent crashes
        val appearance: Appearance = obj.get("appearance")?.let {
            // Appearance, layout and size are never null. When the key is absent or the context is
            // null, the no-argument constructor supplies a default. The appearance read here is
            // the merged object written back above.
            context?.deserialize(it, Appearance::class.java)
        } ?: Appearance()

        // The margin log below reads the id straight from obj rather than using the defaulted id
        // value.
        val layout: Layout = obj.get("layout")?.let {
            context?.deserialize(it, Layout::class.java)
        } ?: Layout()
        // Log margin if present
        layout.margin?.let { margin ->
            Log.d("PaywallComponentTypeAdapter", "Parsed layout.margin for ${obj.get("id")?.asString}: top=${margin.top}, right=${margin.right}, bottom=${margin.bottom}, left=${margin.left}")
        }

        val size: Size = obj.get("size")?.let {
            context?.deserialize(it, Size::class.java)
        } ?: Size()

        // absolutePosition, capabilities and position stay null when the key is absent or the
        // context is null.
        val absolutePosition = obj.get("absolutePosition")?.let {
            context?.deserialize<AbsolutePosition>(it, AbsolutePosition::class.java)
        }

        val capabilitiesParsed = obj.get("capabilities")?.let {
            context?.deserialize<ComponentCapabilities>(it, ComponentCapabilities::class.java)
        }

        val position = obj.get("position")?.let {
            context?.deserialize<Position>(it, Position::class.java)
        }

        // Shadow, border, transform, the selected variants and tapBehavior skip explicit JSON null
        // before deserializing, so a null in the payload and a missing key both give null.
        val shadow: Shadow? = obj.get("shadow")
            ?.takeIf { !it.isJsonNull }
            ?.let { context?.deserialize(it, Shadow::class.java) }

        // Children keep their array order and are each deserialized with PaywallComponent as the
        // target type. A JSON null children value gives a null list rather than an empty one.
        val children: List<PaywallComponent>? = obj.get("children")
            ?.takeIf { !it.isJsonNull }
            ?.asJsonArray
            ?.mapNotNull { context?.deserialize<PaywallComponent>(it, PaywallComponent::class.java) }

        // Parse the properties object into a map of values for runtime use
        // If field is missing or not an object, defaults to an empty map
        val properties: Map<String, KJsonElement> = obj.get("properties")?.let { propsJson ->
            when {
                // Each property value is converted to a kotlinx JsonElement through the Gson
                // context. A non-object properties value or a null context gives an empty map, not
                // an error.
                propsJson.isJsonObject && context != null -> {
                    propsJson.asJsonObject.entrySet().associate { (key, value) ->
                        key to context.deserialize<KJsonElement>(value, KJsonElement::class.java)
                    }
                }
                else -> emptyMap()  // Fallback for invalid structure
            }
        } ?: emptyMap()

        // zIndex is read only from a primitive, so a missing key, JSON null or an object gives
        // null.
        val zIndex = obj.get("zIndex")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asInt
        val border: BorderConfig? = obj.get("border")?.takeIf { !it.isJsonNull }?.let {
            context?.deserialize<BorderConfig>(
                it,
                BorderConfig::class.java
            )
        }
        val transform: Transform? = obj.get("transform")?.takeIf { !it.isJsonNull }?.let {
            context?.deserialize<Transform>(
                it,
                Transform::class.java
            )
        }

        // Unlike properties, selectedProperties falls back to null, so callers can tell an absent
        // selected state from an empty one.
        val selectedProperties: Map<String, KJsonElement>? = obj.get("selectedProperties")?.let { selPropsJson ->
            when {
                selPropsJson.isJsonObject && context != null -> {
                    selPropsJson.asJsonObject.entrySet().associate { (key, value) ->
                        key to context.deserialize<KJsonElement>(value, KJsonElement::class.java)
                    }
                }
                else -> null
            }
        }
        
        // Parse selectedAppearance separately so we can log failures
        val selectedAppearanceJson = obj.get("selectedAppearance")
        // This is the only nested read wrapped in try/catch. A failure logs the message and the
        // raw JSON and yields null, while failures in the other fields propagate out of
        // deserialize.
        val selectedAppearance: Appearance? = selectedAppearanceJson?.takeIf { !it.isJsonNull }?.let { apJson ->
            if (context != null) {
                try {
                    context.deserialize<Appearance>(apJson, Appearance::class.java).also { parsed ->
                        // Log successful parse
                        if (parsed != null) {
                            Log.d("PaywallComponentTypeAdapter", "Parsed selectedAppearance for $id: appearance=${parsed}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PaywallComponentTypeAdapter", "Failed to parse selectedAppearance for $id: ${e.message}")
                    Log.e("PaywallComponentTypeAdapter", "  Raw JSON was: $apJson")
                    null
                }
            } else {
                Log.w("PaywallComponentTypeAdapter", "Context is null when parsing selectedAppearance for $id, raw=$apJson")
                null
            }
        }
        
        // Warn if selectedAppearance present but parse failed AFTER attempting parse
        if (selectedAppearanceJson != null && !selectedAppearanceJson.isJsonNull && selectedAppearance == null) {
            // Reached both after a caught failure and when the context returns null or is missing,
            // so a present selectedAppearance that produced nothing always logs at warning level.
            Log.w("PaywallComponentTypeAdapter", "selectedAppearance JSON present but parsed to null for $id: $selectedAppearanceJson")
        }

        val selectedLayout = obj.get("selectedLayout")?.takeIf { !it.isJsonNull }?.let {
            context?.deserialize<Layout>(
                it,
                Layout::class.java
            )
        }
        val selectedSize = obj.get("selectedSize")?.takeIf { !it.isJsonNull }?.let {
            context?.deserialize<Size>(
                it,
                Size::class.java
            )
        }
        val tapBehavior: TapBehavior? = obj.get("tapBehavior")?.takeIf { !it.isJsonNull }?.let {
            context?.deserialize<TapBehavior>(
                it,
                TapBehavior::class.java
            )
        }

        // The border object is both promoted into appearance above and kept here as its own field,
        // so the component carries those settings in two places.
        return PaywallComponent(
            id = id,
            type = type,
            name = name,
            templateId = templateId,
            properties = properties,
            appearance = appearance,
            layout = layout,
            size = size,
            children = children,
            visible = visible,
            componentLevel = componentLevel,
            role = role,
            border = border,
            shadow = shadow,
            transform = transform,
            selectedProperties = selectedProperties,
            selectedAppearance = selectedAppearance,
            selectedLayout = selectedLayout,
            selectedSize = selectedSize,
            tapBehavior = tapBehavior,
            compositeType = compositeType,
            absolutePosition = absolutePosition,
            position = position,
            zIndex = zIndex,
            capabilities = capabilitiesParsed
        )
    }

}
