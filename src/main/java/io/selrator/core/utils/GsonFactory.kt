/*
 * Builds one Gson instance that reads and writes the Selrator paywall model tree, with hand-written
 * deserializers and serializers for the types whose JSON can arrive in several shapes. Decoding a
 * configuration starts in PaywallConfigurationTypeAdapter, which copies every top-level key as
 * plain Kotlin values and then replaces selected keys with typed models decoded through the Gson
 * context. Through that context, nested Layout, Size, border, gradient and background objects
 * reach the adapters registered in create(). parseLenientFloat and parseLenientUnitValue are
 * shared by the layout and border adapters to accept numbers, numeric strings, "value=… unit=…"
 * strings and {"value","unit"} objects. Each serializer writes one fixed shape, mostly the object
 * form, which its own deserializer reads back.
 */
package io.selrator.core.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext

import io.selrator.core.models.AppStoreIntegration
import io.selrator.core.models.Appearance
import io.selrator.core.models.AppearanceTypeAdapter
import io.selrator.core.models.BackgroundColor
import io.selrator.core.models.BorderConfig
import io.selrator.core.models.BorderRadiusConfig
import io.selrator.core.models.BorderSide
import io.selrator.core.models.GradientConfig
import io.selrator.core.models.GradientStop
import io.selrator.core.models.ImageFillConfig
import io.selrator.core.models.Layout
import io.selrator.core.models.LayoutType
import io.selrator.core.models.LayoutTypeAdapter
import io.selrator.core.models.LegalUrls
import io.selrator.core.models.MobileDisplayConfig
import io.selrator.core.models.OAuthProviderConfigs
import io.selrator.core.models.PackageInfo
import io.selrator.core.models.Padding
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallComponentTypeAdapter
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.PlatformRenderConfig
import io.selrator.core.models.Shadow
import io.selrator.core.models.Size
import io.selrator.core.models.SizeValue
import io.selrator.core.models.UnitValue
import io.selrator.core.models.WallComponentRenderConfig
import io.selrator.core.models.WallNatWebConfig

import java.lang.reflect.Type

/**
 * Factory for creating a Gson instance with custom type adapters for Selrator models.
 */
object GsonFactory {

    /**
     * Log tag, used by the gradient adapter's trace.
     */
    private const val TAG = "GsonFactory"

    // Null-safe accessors: gson parses a JSON `null` primitive as JsonNull (not Java null).
    private fun JsonElement?.nonNull(): JsonElement? = if (this?.isJsonNull == true) null else this
    /**
     * Returns null for an absent key, a JSON null, an array or an object, so a chained ?.asString
     * or ?.asFloat treats a wrongly shaped field as missing instead of calling a primitive
     * accessor on a non-primitive.
     */
    private fun JsonElement?.asPrim(): JsonPrimitive? =
        if (this?.isJsonPrimitive == true) this.asJsonPrimitive else null
    /**
     * The same guard for objects: only a JSON object passes, so radius, gradient and image entries
     * of any other shape are read as absent.
     */
    private fun JsonElement?.asObj(): JsonObject? =
        if (this?.isJsonObject == true) this.asJsonObject else null

    /**
     * Lenient Float parse for borders.
     *
     * Accept the value as a float in any of these shapes:
     *  - Number primitive (Double, Int, Long → JsonPrimitive.isNumber → asFloat)
     *  - String primitive whose content is a parsable plain number ("4", "0.10")
     *  - String primitive in the canonical enum-rawValue form ("value=4.0 unit=px")
     *  - Object form {"value": X, ...}
     */
    fun parseLenientFloat(element: JsonElement?): Float? {
        // A missing key and a JSON null both yield null, and each caller picks its own default:
        // BorderSide falls back to 0f while BorderConfig keeps null.
        if (element == null || element.isJsonNull) return null
        if (element.isJsonPrimitive) {
            val p = element.asJsonPrimitive
            // Gson narrows any number here, so 4 and 4.0 both give 4f.
            if (p.isNumber) return p.asFloat
            if (p.isString) {
                // A plain numeric string is tried first, so "0.10" returns 0.1 without reaching
                // the regex.
                val s = p.asString
                // Plain number as string
                s.toFloatOrNull()?.let { return it }
                // Canonical rawValue form "value=4.0 unit=px"
                if (s.contains("value=")) {
                    // The pattern takes digits with an optional fraction after "value=":
                    // "value=4.0 unit=px" gives 4.0 and the unit is ignored, while "value=abc"
                    // finds no match and gives null.
                    val vMatch = Regex("value=(\\d+\\.?\\d*)").find(s) ?: return null
                    return vMatch.groupValues[1].toFloatOrNull()
                }
                // Any other string, such as "auto" or "4px", gives null.
                return null
            }
            // Boolean primitives give null.
            return null
        }
        // Object form: {"value": X, "unit": "..."} → X
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // Only the value entry is read and the unit is dropped, so {"value": 2, "unit": "rem"}
            // gives 2f.
            val valEl = obj.get("value") ?: return null
            // A JSON null or a nested object under value is not a primitive, so it gives null.
            if (!valEl.isJsonPrimitive) return null
            val p = valEl.asJsonPrimitive
            // A string value must parse as a number, so {"value": "3"} gives 3f and {"value":
            // "thin"} gives null.
            return if (p.isNumber) p.asFloat else p.asString.toFloatOrNull()
        }
        // Arrays give null.
        return null
    }

    /**
     * Lenient UnitValue parse. Handles these input shapes:
     *
     * 1. OBJECT form: `{"value": 4, "unit": "px"}` → UnitValue(4f, "px")
     *    Also works when the `value` field arrives as a string.
     * 2. String form with canonical "rawValue" format: `"value=1.0 unit=rem"` → UnitValue(1, "rem")
     * 3. String form with only a value token: `"value=20"` → UnitValue(20, "px")
     * 4. Plain number as string: `"12"` → UnitValue(12, "px")
     * 5. Number primitive: `12` → UnitValue(12, "px")
     */
    fun parseLenientUnitValue(element: JsonElement?): UnitValue? {
        // Both a missing key and a JSON null give null, which the layout adapter keeps as an unset
        // gap.
        if (element == null || element.isJsonNull) return null
        if (element.isJsonPrimitive) {
            val p = element.asJsonPrimitive
            // Bare numbers default to the "px" unit, e.g. 12 gives UnitValue(12, "px").
            if (p.isNumber) return UnitValue(p.asFloat, "px")
            if (p.isString) {
                val s = p.asString
                // Numeric strings are checked before the token forms, so "12" gives UnitValue(12,
                // "px") and never reaches the regexes.
                s.toFloatOrNull()?.let { return UnitValue(it, "px") }
                // The two-token branch has to come before the value-only branch below, which would
                // also accept this string and drop its unit.
                if (s.contains("value=") && s.contains("unit=")) {
                    val vMatch = Regex("value=(\\d+\\.?\\d*)").find(s)
                    // The unit is a run of word characters, so "value=1.0 unit=rem" gives "rem";
                    // when nothing usable follows "unit=", the unit falls back to "px".
                    val uMatch = Regex("unit=(\\w+)").find(s)
                    // An unreadable value token fails the whole parse instead of defaulting to
                    // zero.
                    val v = vMatch?.groupValues?.get(1)?.toFloatOrNull() ?: return null
                    val u = uMatch?.groupValues?.get(1) ?: "px"
                    return UnitValue(v, u)
                }
                // Reached only by strings with a value token and no "unit=", e.g. "value=20" gives
                // UnitValue(20, "px").
                if (s.contains("value=")) {
                    val vMatch = Regex("value=(\\d+\\.?\\d*)").find(s)
                    val v = vMatch?.groupValues?.get(1)?.toFloatOrNull() ?: return null
                    return UnitValue(v, "px")
                }
                // Strings such as "auto" or "4px" give null.
                return null
            }
            // Boolean primitives give null.
            return null
        }
        // Object form: {"value": X, "unit": "..."}
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // A missing value gives null even when a unit is present.
            val valEl = obj.get("value") ?: return null
            if (!valEl.isJsonPrimitive) return null
            // A numeric string value is accepted, so {"value": "8", "unit": "dp"} gives
            // UnitValue(8, "dp"); a non-numeric string returns null.
            val v = if (valEl.asJsonPrimitive.isNumber) valEl.asFloat else valEl.asString.toFloatOrNull()
                ?: return null
            // A missing or JSON-null unit defaults to "px". This object shape is exactly what
            // addUnitValue writes, so gaps in serialized layouts read back with the same value and
            // unit.
            val u = obj.get("unit").nonNull()?.asString ?: "px"
            return UnitValue(v, u)
        }
        // Arrays give null.
        return null
    }

    /**
     * Each call builds a new Gson. The two hierarchy registrations (SizeValue and the kotlinx
     * JsonElement family) also match every subclass, such as the concrete SizeValue variants and
     * kotlinx JsonObject. The other registrations match only their exact class.
     */
    fun create(): Gson {
        // serializeNulls makes Gson write null fields of reflectively serialized models and
        // JSON-null members of trees as null instead of dropping them. Most serializers below
        // leave out their own null fields explicitly.
        return GsonBuilder()
            .registerTypeHierarchyAdapter(
                SizeValue::class.java,
                SizeValueTypeAdapter()
            )
            // Bridges the whole kotlinx.serialization JsonElement hierarchy to and from
            // Gson's own tree, so those values are written as plain JSON.
            .registerTypeHierarchyAdapter(
                kotlinx.serialization.json.JsonElement::class.java,
                KotlinxJsonElementAdapter()
            )
            .registerTypeAdapter(
                Appearance::class.java,
                AppearanceTypeAdapter()
            )
            .registerTypeAdapter(
                PaywallComponent::class.java,
                PaywallComponentTypeAdapter()
            )
            .registerTypeAdapter(
                Shadow::class.java,
                ShadowTypeAdapter()
            )
            .registerTypeAdapter(
                BorderSide::class.java,
                BorderSideTypeAdapter()
            )
            .registerTypeAdapter(
                BorderConfig::class.java,
                BorderConfigTypeAdapter()
            )
            .registerTypeAdapter(
                Size::class.java,
                SizeTypeAdapter()
            )
            .registerTypeAdapter(
                Layout::class.java,
                LayoutTypeAdapterFull()
            )
            .registerTypeAdapter(
                GradientConfig::class.java,
                GradientConfigTypeAdapter()
            )
            .registerTypeAdapter(
                ImageFillConfig::class.java,
                ImageFillConfigTypeAdapter()
            )
            .registerTypeAdapter(
                BackgroundColor::class.java,
                BackgroundColorTypeAdapter()
            )
            .registerTypeAdapter(
                PaywallConfiguration::class.java,
                PaywallConfigurationTypeAdapter()
            )
            .serializeNulls()
            .create()
    }

    // MARK: - PaywallConfiguration Adapter

    private class PaywallConfigurationTypeAdapter :
        com.google.gson.JsonDeserializer<PaywallConfiguration>,
        com.google.gson.JsonSerializer<PaywallConfiguration> {

        /**
         * Produces a PaywallConfiguration backed by a map rather than fixed fields, so keys this
         * adapter does not know are still carried through.
         */
        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): PaywallConfiguration {
            // Anything other than an object, such as an array or a bare string, gives a
            // configuration with an empty map instead of an exception.
            if (!json.isJsonObject) return PaywallConfiguration(emptyMap())
            // Every key is first copied as plain values, so keys with no typed decoder below still
            // reach PaywallConfiguration. The typed steps then overwrite only their own keys.
            val obj = json.asJsonObject

            // Build rawDict from everything Gson can natively convert
            val rawDict = jsonObjectToMap(obj).toMutableMap()

            // Decode typed fields
            obj.get("components")?.takeIf { !it.isJsonNull }?.asJsonArray?.let { arr ->
                rawDict["components"] = arr.mapNotNull { el ->
                    runCatching { context.deserialize<PaywallComponent>(el, PaywallComponent::class.java) }.getOrNull()
                }
            }
            // As with components, each package is decoded on its own and failures or null results
            // are dropped. A malformed entry shrinks the list instead of failing the whole
            // configuration, e.g. three packages with one bad one give a list of two.
            obj.get("packages")?.takeIf { !it.isJsonNull }?.asJsonArray?.let { arr ->
                rawDict["packages"] = arr.mapNotNull { el ->
                    runCatching { context.deserialize<PackageInfo>(el, PackageInfo::class.java) }.getOrNull()
                }
            }
            // When decodeTypedField returns null, the raw map from jsonObjectToMap stays under the
            // key. Consumers can therefore find either a typed object or a plain Map under these
            // keys.
            decodeTypedField(obj, "mobileDisplay", MobileDisplayConfig::class.java, context)
                ?.let { v -> rawDict["mobileDisplay"] = v }
            decodeTypedField(obj, "wallNatWebConfig", WallNatWebConfig::class.java, context)
                ?.let { v -> rawDict["wallNatWebConfig"] = v }
            decodeTypedField(obj, "wallComponentRenderConfig", WallComponentRenderConfig::class.java, context)
                ?.let { v -> rawDict["wallComponentRenderConfig"] = v }
            decodeTypedField(obj, "legalUrls", LegalUrls::class.java, context)
                ?.let { v -> rawDict["legalUrls"] = v }
            decodeTypedField(obj, "platformRenderConfig", PlatformRenderConfig::class.java, context)
                ?.let { v -> rawDict["platformRenderConfig"] = v }
            decodeTypedField(obj, "appStoreIntegration", AppStoreIntegration::class.java, context)
                ?.let { v -> rawDict["appStoreIntegration"] = v }
            decodeTypedField(obj, "oauthProviders", OAuthProviderConfigs::class.java, context)
                ?.let { v -> rawDict["oauthProviders"] = v }

            // Alongside the typed models, the map holds Booleans, Strings, Gson Number values as
            // parsed, nested Maps and Lists.
            return PaywallConfiguration(rawDict)
        }

        /**
         * Decodes an optional typed sub-object field. Returns null when the field is absent,
         * JSON `null`, not an object, or fails to decode.
         */
        private fun <T> decodeTypedField(
            obj: JsonObject,
            key: String,
            type: Class<T>,
            context: JsonDeserializationContext
        ): T? {
            // Only a JSON object is decoded; arrays, primitives and JSON null return null, so the
            // raw copy is kept.
            val el = obj.get(key)?.takeIf { !it.isJsonNull && it.isJsonObject } ?: return null
            // Exceptions from the nested adapter are caught here, so a malformed sub-object never
            // fails the outer decode.
            return runCatching { context.deserialize<T>(el, type) }.getOrNull()
        }

        /**
         * Recursive with convertElement; keys are added in the JsonObject's entry order, and
         * mutableMapOf keeps that insertion order.
         */
        private fun jsonObjectToMap(obj: JsonObject): Map<String, Any?> {
            val map = mutableMapOf<String, Any?>()
            for ((key, value) in obj.entrySet()) map[key] = convertElement(value)
            return map
        }

        /**
         * JSON null becomes Kotlin null, which stays in the map as a key with a null value rather
         * than removing the key.
         */
        private fun convertElement(el: JsonElement): Any? = when {
            el.isJsonNull -> null
            el.isJsonPrimitive -> {
                val p = el.asJsonPrimitive
                // Boolean is tested before number, and string primitives stay Strings even when
                // they look numeric: "4" stays "4" while 4 becomes a Number.
                when { p.isBoolean -> p.asBoolean; p.isNumber -> p.asNumber; else -> p.asString }
            }
            // Array elements are converted one by one, and null elements stay in place as nulls.
            el.isJsonArray -> el.asJsonArray.map { convertElement(it) }
            el.isJsonObject -> jsonObjectToMap(el.asJsonObject)
            else -> null
        }

        /**
         * Writes the backing map back out as a JSON object, turning typed entries back into JSON
         * through the Gson context.
         */
        override fun serialize(
            src: PaywallConfiguration,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            // The internal __bd_rendererJson entry is left out.
            return mapToJsonObject(src.dict, context, excludeKeys = setOf("__bd_rendererJson"))
        }

        /**
         * excludeKeys applies only at this level: nested maps are written with the default empty
         * set, so a nested __bd_rendererJson key would be kept.
         */
        private fun mapToJsonObject(
            m: Map<String, Any?>,
            context: JsonSerializationContext,
            excludeKeys: Set<String> = emptySet()
        ): JsonObject {
            val obj = JsonObject()
            for ((k, v) in m) {
                if (k in excludeKeys) continue
                // A null value becomes JsonNull, which serializeNulls keeps in the output as an
                // explicit null.
                obj.add(k, anyToElement(v, context))
            }
            return obj
        }

        /**
         * Plain values, maps and lists are handled here directly. Typed models such as
         * PaywallComponent or PackageInfo fall to the last branch, which serializes them through
         * Gson and so through the adapters registered in create().
         */
        private fun anyToElement(v: Any?, context: JsonSerializationContext): com.google.gson.JsonElement = when (v) {
            null -> com.google.gson.JsonNull.INSTANCE
            is Boolean -> com.google.gson.JsonPrimitive(v)
            is Number -> com.google.gson.JsonPrimitive(v)
            is String -> com.google.gson.JsonPrimitive(v)
            is Map<*, *> -> {
                // The cast assumes string keys, as produced by jsonObjectToMap.
                @Suppress("UNCHECKED_CAST")
                mapToJsonObject(v as Map<String, Any?>, context)
            }
            is List<*> -> JsonArray().apply { v.forEach { add(anyToElement(it, context)) } }
            else -> context.serialize(v)
        }

    }

    // MARK: - Layout Adapter

    private class LayoutTypeAdapterFull :
        com.google.gson.JsonDeserializer<Layout>,
        com.google.gson.JsonSerializer<Layout> {

        /** Reused across deserialize calls. */
        private val layoutTypeAdapter = LayoutTypeAdapter()

        /**
         * Builds a Layout field by field; a missing or mistyped field becomes null, except width
         * and height, which default to LayoutType.HUG.
         */
        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Layout {
            // A non-object gives Layout() with its constructor defaults.
            if (!json.isJsonObject) return Layout()
            val obj = json.asJsonObject

            // width and height go straight to the shared LayoutTypeAdapter instance rather than
            // through the context. Only a missing key falls back to HUG.
            val width = obj.get("width")?.let {
                layoutTypeAdapter.deserialize(it, LayoutType::class.java, context)
            } ?: LayoutType.HUG

            // Same path as width, with its own HUG default.
            val height = obj.get("height")?.let {
                layoutTypeAdapter.deserialize(it, LayoutType::class.java, context)
            } ?: LayoutType.HUG

            // nonNull keeps a JSON null from reaching the Padding decoder, and margin is decoded
            // as the same Padding type.
            val padding = obj.get("padding").nonNull()?.let { context.deserialize<Padding>(it, Padding::class.java) }
            val margin = obj.get("margin").nonNull()?.let { context.deserialize<Padding>(it, Padding::class.java) }

            // Falls back to "axis" when "direction" is missing.
            val direction = obj.get("direction").asPrim()?.asString
                ?: obj.get("axis").asPrim()?.asString

            // gap/rowGap/columnGap: handles object form {"value":4,"unit":"px"} plus string forms
            val gap = parseLenientUnitValue(obj.get("gap"))
            // rowGap and columnGap use the same lenient rules as gap, e.g. "value=8 unit=px" gives
            // UnitValue(8, "px") and "auto" gives null.
            val rowGap = parseLenientUnitValue(obj.get("rowGap"))
            val columnGap = parseLenientUnitValue(obj.get("columnGap"))

            // asString on a primitive also turns numbers and booleans into text, so "type": 1
            // reads as "1".
            val type = obj.get("type").asPrim()?.asString
            val alignment = obj.get("alignment").asPrim()?.asString
            val horizontalAlignment = obj.get("horizontalAlignment").asPrim()?.asString
            val verticalAlignment = obj.get("verticalAlignment").asPrim()?.asString
            val distribution = obj.get("distribution").asPrim()?.asString
            // asBoolean on a string primitive follows Boolean.parseBoolean, so "true" gives true
            // and any other string gives false.
            val wrap = obj.get("wrap").asPrim()?.asBoolean
            // Numeric strings are accepted, e.g. "3" gives 3.
            val columns = obj.get("columns").asPrim()?.asInt
            val rows = obj.get("rows").asPrim()?.asInt
            val scroll = obj.get("scroll").asPrim()?.asString
            val overflow = obj.get("overflow").asPrim()?.asString
            val reverseOrder = obj.get("reverseOrder").asPrim()?.asBoolean
            // wrapGap uses the same lenient unit parsing as gap.
            val wrapGap = parseLenientUnitValue(obj.get("wrapGap"))
            val scrollSnapType = obj.get("scrollSnapType").asPrim()?.asString
            val scrollSnapAlign = obj.get("scrollSnapAlign").asPrim()?.asString

            return Layout(
                type = type,
                direction = direction,
                gap = gap,
                rowGap = rowGap,
                columnGap = columnGap,
                width = width,
                height = height,
                padding = padding,
                margin = margin,
                alignment = alignment,
                horizontalAlignment = horizontalAlignment,
                verticalAlignment = verticalAlignment,
                distribution = distribution,
                wrap = wrap,
                columns = columns,
                rows = rows,
                scroll = scroll,
                overflow = overflow,
                reverseOrder = reverseOrder,
                wrapGap = wrapGap,
                scrollSnapType = scrollSnapType,
                scrollSnapAlign = scrollSnapAlign
            )
        }

        /**
         * Always writes width and height as the lowercased enum name, e.g. HUG becomes "hug".
         * Every other field is written only when non-null, so unset fields are absent from the
         * output rather than null despite serializeNulls.
         */
        override fun serialize(
            src: Layout,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            val obj = JsonObject()
            obj.addProperty("width", src.width.name.lowercase())
            obj.addProperty("height", src.height.name.lowercase())
            // Padding and margin go through the context, so they use whatever serialization Gson
            // has for Padding.
            src.padding?.let { obj.add("padding", context.serialize(it)) }
            src.margin?.let { obj.add("margin", context.serialize(it)) }
            src.type?.let { obj.addProperty("type", it) }
            src.direction?.let { obj.addProperty("direction", it) }
            // Unit values are written in object form through addUnitValue, so a gap parsed from
            // "value=4 unit=px" comes out as {"value":4.0,"unit":"px"}.
            src.gap?.let { obj.addUnitValue("gap", it) }
            src.rowGap?.let { obj.addUnitValue("rowGap", it) }
            src.columnGap?.let { obj.addUnitValue("columnGap", it) }
            src.alignment?.let { obj.addProperty("alignment", it) }
            src.horizontalAlignment?.let { obj.addProperty("horizontalAlignment", it) }
            src.verticalAlignment?.let { obj.addProperty("verticalAlignment", it) }
            src.distribution?.let { obj.addProperty("distribution", it) }
            src.wrap?.let { obj.addProperty("wrap", it) }
            src.columns?.let { obj.addProperty("columns", it) }
            src.rows?.let { obj.addProperty("rows", it) }
            src.scroll?.let { obj.addProperty("scroll", it) }
            src.overflow?.let { obj.addProperty("overflow", it) }
            src.reverseOrder?.let { obj.addProperty("reverseOrder", it) }
            src.wrapGap?.let { obj.addUnitValue("wrapGap", it) }
            src.scrollSnapType?.let { obj.addProperty("scrollSnapType", it) }
            src.scrollSnapAlign?.let { obj.addProperty("scrollSnapAlign", it) }
            return obj
        }
    }

    // MARK: - SizeValue Adapter

    private class SizeValueTypeAdapter :
        com.google.gson.JsonDeserializer<SizeValue>,
        com.google.gson.JsonSerializer<SizeValue> {

        /**
         * Maps each accepted shape onto the two SizeValue variants: numbers and fixed sizes become
         * Number, and keywords become Text.
         */
        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): SizeValue {
            return when {
                json.isJsonPrimitive -> {
                    val primitive = json.asJsonPrimitive
                    // Numbers become Number, strings are checked for numeric content, and booleans
                    // fall to Text("auto").
                    when {
                        primitive.isNumber -> SizeValue.Number(primitive.asFloat)
                        primitive.isString -> {
                            val strVal = primitive.asString
                            val numVal = strVal.toFloatOrNull()
                            // "12" gives Number(12f), while a keyword such as "fill" is kept
                            // verbatim, case included, as Text.
                            if (numVal != null) SizeValue.Number(numVal) else SizeValue.Text(strVal)
                        }
                        else -> SizeValue.Text("auto")
                    }
                }
                json.isJsonObject -> {
                    // Handle {"type": "hug"|"fill"|"fixed"|"fit"|"auto", "value": N, "unit": "px"} format
                    val obj = json.asJsonObject
                    val typeElement = obj.get("type")
                    // value is read only from a primitive; JSON null is not a primitive and so
                    // counts as missing.
                    val value = obj.get("value")?.takeIf { it.isJsonPrimitive }?.asFloat
                    // A missing or non-primitive unit defaults to "px".
                    val unit = obj.get("unit").asPrim()?.asString ?: "px"
                    if (typeElement != null) {
                        // The type is lowercased, so "Fixed" and "FIXED" match the cases below,
                        // and an unknown type passes through lowercased, e.g. "Stretch" gives
                        // Text("stretch").
                        val typeName = typeElement.asString.lowercase()
                        when (typeName) {
                            "fill" -> SizeValue.Text("fill")
                            "fixed" -> if (value != null && value > 0) {
                                SizeValue.Number(value, unit)
                            } else {
                                SizeValue.Text("fit")
                            }
                            "hug", "fit", "auto" -> SizeValue.Text("fit")
                            else -> SizeValue.Text(typeName)
                        }
                    } else {
                        // No type field: a missing or non-positive value means "fit"
                        if (value != null && value > 0) {
                            // For example, {"value":120} gives Number(120, "px").
                            SizeValue.Number(value, unit)
                        } else {
                            // Arrays, and a JSON null handed in directly by SizeTypeAdapter, reach
                            // the final branch and become Text("auto").
                            SizeValue.Text("fit")
                        }
                    }
                }
                else -> SizeValue.Text("auto")
            }
        }

        override fun serialize(
            src: SizeValue,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            // A px Number becomes a bare JSON number, a Number in any other unit the
            // {"value", "unit"} object that deserialize reads back, and Text becomes a string. An
            // input of {"type":"fixed","value":100,"unit":"dp"} comes out as
            // {"value":100.0,"unit":"dp"}.
            return when (src) {
                is SizeValue.Number -> if (src.unit == "px") com.google.gson.JsonPrimitive(src.value)
                    else JsonObject().apply { addProperty("value", src.value); addProperty("unit", src.unit) }
                is SizeValue.Text -> com.google.gson.JsonPrimitive(src.value)
            }
        }
    }

    // MARK: - Size Adapter

    private class SizeTypeAdapter :
        com.google.gson.JsonDeserializer<Size>,
        com.google.gson.JsonSerializer<Size> {

        /**
         * One instance serves both axes in both directions and is called directly, not through the
         * context.
         */
        private val sizeValueAdapter = SizeValueTypeAdapter()

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Size {
            // A non-object gives Size() with its constructor defaults.
            if (!json.isJsonObject) return Size()
            val obj = json.asJsonObject

            // A missing width gives Text("auto"), while an object without a positive value gives
            // Text("fit"). A JSON null under the key is passed to the adapter and also ends as
            // Text("auto").
            val width = obj.get("width")?.let {
                sizeValueAdapter.deserialize(it, SizeValue::class.java, context)
            } ?: SizeValue.Text("auto")

            // Same rules as width.
            val height = obj.get("height")?.let {
                sizeValueAdapter.deserialize(it, SizeValue::class.java, context)
            } ?: SizeValue.Text("auto")

            return Size(width = width, height = height)
        }

        override fun serialize(
            src: Size,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            val obj = JsonObject()
            // Each axis is written by the same adapter, so it becomes a bare number, a value and unit
            // object or a string.
            obj.add("width", sizeValueAdapter.serialize(src.width, SizeValue::class.java, context))
            obj.add("height", sizeValueAdapter.serialize(src.height, SizeValue::class.java, context))
            return obj
        }
    }

    // MARK: - Shadow Adapter

    private class ShadowTypeAdapter :
        com.google.gson.JsonDeserializer<Shadow>,
        com.google.gson.JsonSerializer<Shadow> {

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Shadow {
            // A non-object gives Shadow() with its constructor defaults.
            if (!json.isJsonObject) return Shadow()
            val obj = json.asJsonObject

            // Each field defaults on its own, e.g. {"blur": 2} gives x 0, y 4, blur 2, spread 0
            // and the default color. asFloat also parses numeric strings such as "4".
            val x = obj.get("x").asPrim()?.asFloat ?: 0f
            val y = obj.get("y").asPrim()?.asFloat ?: 4f
            val blur = obj.get("blur").asPrim()?.asFloat ?: 8f
            val spread = obj.get("spread").asPrim()?.asFloat ?: 0f
            // A color sent as a number is kept as its text.
            val color = obj.get("color").asPrim()?.asString ?: "#00000040"

            return Shadow(x = x, y = y, blur = blur, spread = spread, color = color)
        }

        /**
         * All five fields are always written, so a shadow decoded from defaults comes out with
         * every value explicit.
         */
        override fun serialize(
            src: Shadow,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            val obj = JsonObject()
            obj.addProperty("x", src.x)
            obj.addProperty("y", src.y)
            obj.addProperty("blur", src.blur)
            obj.addProperty("spread", src.spread)
            obj.addProperty("color", src.color)
            return obj
        }
    }

    // MARK: - BorderSide Adapter

    private class BorderSideTypeAdapter :
        com.google.gson.JsonDeserializer<BorderSide>,
        com.google.gson.JsonSerializer<BorderSide> {

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): BorderSide {
            // A non-object gives BorderSide() with its constructor defaults.
            if (!json.isJsonObject) return BorderSide()
            val obj = json.asJsonObject

            // A missing or non-primitive color stays null.
            val color = obj.get("color").asPrim()?.asString
            // Lenient: accepts numbers, numeric strings and "value=… unit=…" strings.
            val width = parseLenientFloat(obj.get("width")) ?: 0f

            // For example, {"width": "value=2.0 unit=px"} gives width 2f, and a missing or
            // unreadable width gives 0f.
            return BorderSide(color = color, width = width)
        }

        override fun serialize(
            src: BorderSide,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            // color and style are written only when set, and width is always written.
            val obj = JsonObject()
            src.color?.let { obj.addProperty("color", it) }
            obj.addProperty("width", src.width)
            src.style?.let { obj.addProperty("style", it) }
            return obj
        }
    }

    // MARK: - BorderConfig Adapter

    private class BorderConfigTypeAdapter :
        com.google.gson.JsonDeserializer<BorderConfig>,
        com.google.gson.JsonSerializer<BorderConfig> {

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): BorderConfig {
            // A non-object gives BorderConfig() with its constructor defaults.
            if (!json.isJsonObject) return BorderConfig()
            val obj = json.asJsonObject

            val color = obj.get("color").asPrim()?.asString
            val resolvedColor = obj.get("resolvedColor").asPrim()?.asString
            // Unlike BorderSide, width stays null when it is missing or unreadable, and the
            // serializer then leaves it out.
            val width = parseLenientFloat(obj.get("width"))
            val style = obj.get("style").asPrim()?.asString
            // radius is read only from an object: {"radius": {"uniform": "8"}} gives uniform 8f,
            // while a bare number under radius leaves radius null.
            val radius = obj.get("radius").asObj()?.let { radiusObj ->
                BorderRadiusConfig(uniform = parseLenientFloat(radiusObj.get("uniform")))
            }

            // Diagnostic trace of the decoded border.
            android.util.Log.d("GsonFactory",
                "BorderConfigTypeAdapter: width=${width}, color=$color, resolvedColor=$resolvedColor, style=$style, radius.uniform=${radius?.uniform}")

            // The decoded values are logged on every call before the config is returned.
            return BorderConfig(
                color = color,
                resolvedColor = resolvedColor,
                width = width,
                style = style,
                radius = radius
            )
        }

        override fun serialize(
            src: BorderConfig,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            val obj = JsonObject()
            src.color?.let { obj.addProperty("color", it) }
            src.resolvedColor?.let { obj.addProperty("resolvedColor", it) }
            src.width?.let { obj.addProperty("width", it) }
            src.style?.let { obj.addProperty("style", it) }
            // radius is written whenever it is set, even as {} when uniform is null, which decodes
            // back to a radius with a null uniform.
            src.radius?.let { radius ->
                val radiusObj = JsonObject()
                radius.uniform?.let { radiusObj.addProperty("uniform", it) }
                obj.add("radius", radiusObj)
            }
            return obj
        }
    }

    // MARK: - GradientConfig Adapter

    private class GradientConfigTypeAdapter :
        com.google.gson.JsonDeserializer<GradientConfig>,
        com.google.gson.JsonSerializer<GradientConfig> {

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): GradientConfig {
            // A non-object gives GradientConfig() with its constructor defaults.
            if (!json.isJsonObject) return GradientConfig()
            val obj = json.asJsonObject

            // type defaults to "linear" and angle to 180 when they are missing or not primitives.
            val type = obj.get("type").asPrim()?.asString ?: "linear"
            val angle = obj.get("angle").asPrim()?.asFloat ?: 180f
            // An absent key or JSON null leaves stops as an empty list.
            val stopsArray = obj.get("stops").takeIf { it != null && !it.isJsonNull }?.asJsonArray
            // Stops that parseStop rejects are dropped, and the remaining stops keep their order.
            val stops = stopsArray?.mapNotNull { stopElement ->
                parseStop(stopElement)
            } ?: emptyList()

            // Diagnostic trace of the decoded gradient.
            android.util.Log.d(
                TAG,
                "GradientConfigTypeAdapter: type=$type, angle=$angle, stops=${stops.size}, " +
                    "firstStop=${stops.firstOrNull()?.let { "color=${it.color}, resolvedColor=${it.resolvedColor}" }}"
            )

            return GradientConfig(type = type, angle = angle, stops = stops)
        }

        /**
         * Turns one stop object into a GradientStop, normalizing its position to the 0..1 range
         * when one is given.
         */
        private fun parseStop(stopElement: com.google.gson.JsonElement): GradientStop? {
            // A non-object stop gives null and so is dropped from the list.
            if (!stopElement.isJsonObject) return null
            // A position key holding JSON null is not Kotlin null, so it still wins over offset
            // below and leaves the position null.
            val stopObj = stopElement.asJsonObject
            // Accept both `position` and `offset`; `offset` is read only when `position` is absent.
            val positionEl = stopObj.get("position") ?: stopObj.get("offset")
            // isJsonPrimitive gates out JsonNull, which Gson uses for a JSON `null`.
            var positionVal: Float? = if (positionEl != null && positionEl.isJsonPrimitive) {
                val prim = positionEl.asJsonPrimitive
                when {
                    prim.isNumber -> prim.asFloat
                    prim.isString -> {
                        val s = prim.asString.trim()
                        if (s.endsWith("%")) {
                            // A percent string is divided here, so "50%" gives 0.5, while "0.25"
                            // parses directly as 0.25.
                            s.dropLast(1).toFloatOrNull()?.let { it / 100f }
                        } else s.toFloatOrNull()
                    }
                    else -> null
                }
            } else null
            // Values above 1 are taken as percents and normalized to 0..1.
            if (positionVal != null && positionVal > 1f) positionVal /= 100f
            // Only values strictly above 1 are divided, so 75 becomes 0.75 while 1 stays 1. An
            // absent or unreadable position stays null.
            return GradientStop(
                color = stopObj.get("color").asPrim()?.asString ?: "",
                position = positionVal,
                resolvedColor = stopObj.get("resolvedColor").asPrim()?.asString
            )
        }

        /**
         * Always writes type, angle and a stops array, which is empty when there are no stops.
         * Positions are already normalized, so they read back unchanged.
         */
        override fun serialize(
            src: GradientConfig,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            val obj = JsonObject()
            obj.addProperty("type", src.type)
            obj.addProperty("angle", src.angle)
            val stopsArray = JsonArray()
            src.stops.forEach { stop ->
                val stopObj = JsonObject()
                stopObj.addProperty("color", stop.color)
                // position is left out when null, which decodes back to null.
                stop.position?.let { stopObj.addProperty("position", it) }
                stop.resolvedColor?.let { stopObj.addProperty("resolvedColor", it) }
                stopsArray.add(stopObj)
            }
            obj.add("stops", stopsArray)
            return obj
        }
    }

    // MARK: - ImageFillConfig Adapter

    private class ImageFillConfigTypeAdapter :
        com.google.gson.JsonDeserializer<ImageFillConfig>,
        com.google.gson.JsonSerializer<ImageFillConfig> {

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): ImageFillConfig {
            // A non-object gives ImageFillConfig() with its constructor defaults.
            if (!json.isJsonObject) return ImageFillConfig()
            val obj = json.asJsonObject

            val url = obj.get("url").asPrim()?.asString ?: ""
            // fit defaults to "cover" and position to "center" when missing or not primitives.
            val fit = obj.get("fit").asPrim()?.asString ?: "cover"
            val position = obj.get("position").asPrim()?.asString ?: "center"
            // opacity stays null when absent, and numeric strings such as "0.5" are accepted.
            val opacity = obj.get("opacity").asPrim()?.asFloat

            // Diagnostic trace of the decoded image fill.
            android.util.Log.d(
                "GsonFactory",
                "ImageFillConfigTypeAdapter: url=$url, fit=$fit, position=$position, opacity=$opacity"
            )

            return ImageFillConfig(url = url, fit = fit, position = position, opacity = opacity)
        }

        override fun serialize(
            src: ImageFillConfig,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            // url, fit and position are always written, and opacity only when set.
            val obj = JsonObject()
            obj.addProperty("url", src.url)
            obj.addProperty("fit", src.fit)
            obj.addProperty("position", src.position)
            src.opacity?.let { obj.addProperty("opacity", it) }
            return obj
        }
    }

    // MARK: - BackgroundColor Adapter

    private class BackgroundColorTypeAdapter :
        com.google.gson.JsonDeserializer<BackgroundColor>,
        com.google.gson.JsonSerializer<BackgroundColor> {

        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): BackgroundColor {
            // A non-object gives BackgroundColor() with its constructor defaults.
            if (!json.isJsonObject) return BackgroundColor()
            val obj = json.asJsonObject

            // type defaults to "color" when missing or not a primitive.
            val type = obj.get("type").asPrim()?.asString ?: "color"
            val color = obj.get("color").asPrim()?.asString
            val resolvedColor = obj.get("resolvedColor").asPrim()?.asString
            // The gradient is decoded through the context, so GradientConfigTypeAdapter applies
            // its defaults and stop normalization. A gradient of any shape other than an object is
            // ignored.
            val gradient = obj.get("gradient").asObj()?.let {
                context.deserialize<GradientConfig>(it, GradientConfig::class.java)
            }
            // Decoded through the context in the same way, so ImageFillConfigTypeAdapter supplies
            // fit and position defaults.
            val image = obj.get("image").asObj()?.let {
                context.deserialize<ImageFillConfig>(it, ImageFillConfig::class.java)
            }

            // Diagnostic — companion to GradientConfigTypeAdapter logs.
            android.util.Log.d(
                "GsonFactory",
                "BackgroundColorTypeAdapter: type=$type, color=$color, resolvedColor=$resolvedColor, " +
                    "hasGradient=${gradient != null}, hasImage=${image != null}"
            )

            return BackgroundColor(
                type = type,
                color = color,
                gradient = gradient,
                image = image,
                resolvedColor = resolvedColor
            )
        }

        override fun serialize(
            src: BackgroundColor,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): com.google.gson.JsonElement {
            // type is always written, and the other fields only when set. Nested gradient and
            // image go through the context, so their JSON matches what their own adapters write.
            val obj = JsonObject()
            obj.addProperty("type", src.type)
            src.color?.let { obj.addProperty("color", it) }
            src.resolvedColor?.let { obj.addProperty("resolvedColor", it) }
            src.gradient?.let { obj.add("gradient", context.serialize(it)) }
            src.image?.let { obj.add("image", context.serialize(it)) }
            return obj
        }
    }

    // MARK: - kotlinx.serialization.json.JsonElement Adapter

    /**
     * Bridges kotlinx.serialization's JsonElement hierarchy into Gson.
     *
     * For deserialize: walks the Gson JsonElement tree (from Gson's JSON parsing) and
     * rebuilds an equivalent kotlinx.serialization.json.JsonElement tree.
     *
     * For serialize: constructs a com.google.gson.JsonElement tree from the kotlinx
     * structure, which Gson then emits as clean JSON.
     */
    private class KotlinxJsonElementAdapter :
        com.google.gson.JsonDeserializer<kotlinx.serialization.json.JsonElement>,
        com.google.gson.JsonSerializer<kotlinx.serialization.json.JsonElement> {

        /**
         * A pure tree conversion; the context is not used.
         */
        override fun deserialize(
            json: com.google.gson.JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): kotlinx.serialization.json.JsonElement = toKotlinxElement(json)

        override fun serialize(
            src: kotlinx.serialization.json.JsonElement,
            typeOfSrc: Type,
            context: com.google.gson.JsonSerializationContext
        ): com.google.gson.JsonElement = toGsonElement(src)

        private fun toKotlinxElement(e: com.google.gson.JsonElement): kotlinx.serialization.json.JsonElement = when {
            // A JSON null becomes the kotlinx JsonNull singleton.
            e.isJsonNull -> kotlinx.serialization.json.JsonNull
            e.isJsonPrimitive -> {
                val p = e.asJsonPrimitive
                when {
                    p.isBoolean -> kotlinx.serialization.json.JsonPrimitive(p.asBoolean)
                    // Numbers keep the Gson Number, whose text kotlinx stores as unquoted content.
                    p.isNumber -> kotlinx.serialization.json.JsonPrimitive(p.asNumber)
                    else -> kotlinx.serialization.json.JsonPrimitive(p.asString)
                }
            }
            // Arrays and objects are rebuilt recursively, and associate keeps the Gson entry
            // order.
            e.isJsonArray -> kotlinx.serialization.json.JsonArray(e.asJsonArray.map { toKotlinxElement(it) })
            e.isJsonObject -> kotlinx.serialization.json.JsonObject(
                e.asJsonObject.entrySet().associate { it.key to toKotlinxElement(it.value) }
            )
            else -> kotlinx.serialization.json.JsonNull
        }

        // Heuristic for JsonPrimitive → Gson primitive: kotlinx stores primitive values as
        // their string content; quoted strings stay strings, and booleans and numbers are
        // recovered from the content of unquoted values.
        private fun toGsonElement(e: kotlinx.serialization.json.JsonElement): com.google.gson.JsonElement = when (e) {
            is kotlinx.serialization.json.JsonNull -> com.google.gson.JsonNull.INSTANCE
            is kotlinx.serialization.json.JsonPrimitive -> when {
                // kotlinx JsonNull is itself a JsonPrimitive, so the JsonNull branch has to stay
                // first; otherwise its content "null" would fall through here and be written as
                // the string "null".
                e.isString -> com.google.gson.JsonPrimitive(e.content)
                e.content == "true" -> com.google.gson.JsonPrimitive(true)
                e.content == "false" -> com.google.gson.JsonPrimitive(false)
                else -> {
                    // Long is tried before Double, so "42" is written as 42 rather than 42.0.
                    val l = e.content.toLongOrNull()
                    if (l != null) com.google.gson.JsonPrimitive(l)
                    else {
                        val d = e.content.toDoubleOrNull()
                        // "3.5" becomes a double, and content that parses as neither number, such
                        // as "abc", is written as a string.
                        if (d != null) com.google.gson.JsonPrimitive(d)
                        else com.google.gson.JsonPrimitive(e.content)
                    }
                }
            }
            is kotlinx.serialization.json.JsonArray -> {
                val arr = com.google.gson.JsonArray()
                // Elements are converted recursively in order.
                e.forEach { arr.add(toGsonElement(it)) }
                arr
            }
            is kotlinx.serialization.json.JsonObject -> {
                val obj = JsonObject()
                // Entries are added in the kotlinx object's iteration order.
                e.forEach { (k, v) -> obj.add(k, toGsonElement(v)) }
                obj
            }
        }
    }

    // MARK: - Private Helpers

    private fun JsonObject.addUnitValue(name: String, uv: UnitValue) {
        // Writes the {"value", "unit"} object form that the object branch of parseLenientUnitValue
        // reads back, e.g. UnitValue(4f, "px") becomes {"value":4.0,"unit":"px"}.
        val uvObj = JsonObject()
        uvObj.addProperty("value", uv.value)
        uvObj.addProperty("unit", uv.unit)
        add(name, uvObj)
    }
}
