/*
 * Turns one JSON appearance object into an Appearance, accepting each color field either as a bare
 * string or as a nested object. deserialize reads every key independently from the same
 * JsonObject. It normalizes fill into a FillValue, reduces backgroundColor and borderColor to
 * plain color strings, and passes gradient, image, the background object and the border config to
 * the Gson context for nested decoding. Scalar sizes go through GsonFactory.parseLenientFloat. The
 * four border sides and the shadow are built by hand in parseBorderSide and parseShadow, which
 * fill absent fields with fixed defaults. The class holds no fields, so no state carries over
 * between calls.
 */
package io.selrator.core.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import io.selrator.core.utils.GsonFactory
import java.lang.reflect.Type

/**
 * Custom TypeAdapter for Appearance class that handles multiple formats of backgroundColor and borderColor fields.
 * 
 * backgroundColor can be:
 * - null (Gson default, return null)
 * - String: Direct color value (e.g., "#000000")
 * - BackgroundColor: Object with type, color, resolvedColor, and gradient fields
 * 
 * borderColor can be:
 * - null (Gson default, return null)
 * - String: Direct color value (e.g., "#000000")
 * - Object: Object with color and resolvedColor fields
 * 
 * This adapter extracts the color strings and creates a BackgroundColor object when applicable.
 */
class AppearanceTypeAdapter : JsonDeserializer<Appearance> {
    
    /**
     * Missing or null keys produce null in the matching Appearance argument. When context is null,
     * the nested gradient, image, background object and border config all come out null as well.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Appearance {
        // Handle null JSON
        if (json == null || json.isJsonNull) {
            return Appearance()
        }
        
        // Gson's asJsonObject throws IllegalStateException for a non-object element, such as a
        // bare string or an array, so only object input gets past this point.
        val obj = json.asJsonObject
        
        // Handle fill field which can be:
        // - String: "#E5E7EB"
        // - Object: FillValue with {type, color, resolvedColor, opacity, gradient, image}
        val fillElement = obj.get("fill")
        val fillValue: FillValue? = when {
            fillElement == null || fillElement.isJsonNull -> null
            // A primitive is read with asString, so a number such as 5 becomes color "5" with type
            // "color".
            fillElement.isJsonPrimitive -> {
                // String format: "#E5E7EB"
                FillValue(type = "color", color = fillElement.asString)
            }
            fillElement.isJsonObject -> {
                // FillValue object format
                val fillObj = fillElement.asJsonObject
                // type falls back to "color" when it is missing or null. opacity here uses asFloat
                // directly rather than the lenient parser used for the top-level opacity.
                FillValue(
                    type = fillObj.get("type")?.takeIf { !it.isJsonNull }?.asString ?: "color",
                    color = fillObj.get("color")?.takeIf { !it.isJsonNull }?.asString,
                    resolvedColor = fillObj.get("resolvedColor")?.takeIf { !it.isJsonNull }?.asString,
                    opacity = fillObj.get("opacity")?.takeIf { !it.isJsonNull }?.asFloat,
                    gradient = fillObj.get("gradient")?.let { 
                        // Unlike the scalar keys, gradient and image are not filtered for JSON
                        // null before being handed to the context.
                        context?.deserialize(it, GradientConfig::class.java)
                    },
                    image = fillObj.get("image")?.let {
                        context?.deserialize(it, ImageFillConfig::class.java)
                    }
                )
            }
            else -> null
        }
        
        // Handle backgroundColor which can be:
        // - String: "#000000"
        // - BackgroundColor object: {type: "color", color: "#000000", resolvedColor: "#000000", gradient: {...}}
        val bgColorElement = obj.get("backgroundColor")
        // backgroundColor is read twice, once here into the structured object and once below into
        // a plain string, so both forms reach Appearance. A string input fills only the string
        // form.
        val backgroundColor: BackgroundColor? = when {
            bgColorElement == null || bgColorElement.isJsonNull -> null
            // String format - only the color string is kept, no object
            bgColorElement.isJsonPrimitive -> null
            bgColorElement.isJsonObject -> {
                // BackgroundColor object format
                context?.deserialize(bgColorElement, BackgroundColor::class.java)
            }
            else -> null
        }
        
        // Determine the effective backgroundColor string
        val backgroundColorString: String? = when {
            bgColorElement == null || bgColorElement.isJsonNull -> null
            bgColorElement.isJsonPrimitive -> bgColorElement.asString
            bgColorElement.isJsonObject -> {
                val bgObj = bgColorElement.asJsonObject
                // The first available value wins: color, then resolvedColor, then the color of the
                // gradient's first stop. For example,
                // {"resolvedColor":"#111","gradient":{"stops":[{"color":"#222"}]}} yields "#111"
                // because color is absent.
                bgObj.get("color")?.takeIf { !it.isJsonNull }?.asString
                    ?: bgObj.get("resolvedColor")?.takeIf { !it.isJsonNull }?.asString
                    ?: bgObj.get("gradient")?.asJsonObject?.get("stops")?.takeIf { !it.isJsonNull }?.asJsonArray?.firstOrNull()?.asJsonObject?.get("color")?.asString
            }
            else -> null
        }
        
        // Handle borderColor which can be:
        // - String: "#000000"
        // - BorderColor object: {type: "color", color: "#000000", resolvedColor: "#000000"}
        val borderColorElement = obj.get("borderColor")
        val borderColorString: String? = when {
            borderColorElement == null || borderColorElement.isJsonNull -> null
            borderColorElement.isJsonPrimitive -> {
                // String format
                borderColorElement.asString
            }
            borderColorElement.isJsonObject -> {
                // BorderColor object format
                val bcObj = borderColorElement.asJsonObject
                // This uses the same precedence as the background without the gradient step, so an
                // object with neither color nor resolvedColor gives null.
                bcObj.get("color")?.takeIf { !it.isJsonNull }?.asString
                    ?: bcObj.get("resolvedColor")?.takeIf { !it.isJsonNull }?.asString
            }
            else -> null
        }

        // Parse corner radius, used for both borderRadius and radius
        val borderRadius = GsonFactory.parseLenientFloat(obj.get("cornerRadius"))

        // Parse advanced border config fields
        val borderBottom = parseBorderSide(obj.get("borderBottom"), context)
        // Each side is optional. A side that is missing, null or not an object stays null rather
        // than receiving a default border.
        val borderTop = parseBorderSide(obj.get("borderTop"), context)
        val borderLeft = parseBorderSide(obj.get("borderLeft"), context)
        val borderRight = parseBorderSide(obj.get("borderRight"), context)
        val shadow = parseShadow(obj.get("shadow"), context)
        // Unlike gradient and image, the border config is filtered for JSON null before
        // delegation.
        val borderConfig = obj.get("border")?.takeIf { !it.isJsonNull }?.let {
            context?.deserialize<BorderConfig>(it, BorderConfig::class.java)
        }

        // Parse lenient scalar fields
        val borderWidth = GsonFactory.parseLenientFloat(obj.get("borderWidth"))
        // borderStyle and shape are kept only when primitive, so an object or array under these
        // keys is dropped without throwing.
        val borderStyle = obj.get("borderStyle")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
        val shape = obj.get("shape")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
        val opacity = GsonFactory.parseLenientFloat(obj.get("opacity"))

        // Create Appearance object directly
        return Appearance(
            fill = fillValue,
            backgroundColor = backgroundColorString,
            backgroundColorObj = backgroundColor,
            borderColor = borderColorString,
            borderWidth = borderWidth,
            borderStyle = borderStyle,
            borderRadius = borderRadius,
            cornerRadius = borderRadius,
            opacity = opacity,
            shape = shape,
            borderBottom = borderBottom,
            borderTop = borderTop,
            borderLeft = borderLeft,
            borderRight = borderRight,
            shadow = shadow,
            border = borderConfig
        )
    }

    /**
     * Parse BorderSide from a generic JsonElement.
     * Handles color/width/style fields with lenient scalar parsing.
     */
    private fun parseBorderSide(
        element: JsonElement?,
        context: JsonDeserializationContext?
    ): BorderSide? {
        if (element == null || element.isJsonNull) return null
        // A non-object value, such as a bare color string, yields null rather than a side.
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        val color = obj.get("color")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
        // width defaults to 0f and style to "solid". For example, {"color":"#fff"} gives
        // BorderSide("#fff", 0f, "solid").
        val width = GsonFactory.parseLenientFloat(obj.get("width")) ?: 0f
        val style = obj.get("style")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString ?: "solid"
        return BorderSide(color = color, width = width, style = style)
    }

    /**
     * Parse Shadow from a generic JsonElement.
     * Handles x/y/blur/spread/color fields with lenient scalar parsing.
     */
    private fun parseShadow(
        element: JsonElement?,
        context: JsonDeserializationContext?
    ): Shadow? {
        if (element == null || element.isJsonNull) return null
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        // Absent fields take the defaults x 0, y 4, blur 8, spread 0 and color "#00000040". For
        // example, {"blur":2} gives Shadow(0, 4, 2, 0, "#00000040"). These fields use asFloat
        // rather than the lenient parser.
        val x = obj.get("x")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asFloat ?: 0f
        val y = obj.get("y")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asFloat ?: 4f
        val blur = obj.get("blur")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asFloat ?: 8f
        val spread = obj.get("spread")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asFloat ?: 0f
        val color = obj.get("color")?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString ?: "#00000040"
        return Shadow(x = x, y = y, blur = blur, spread = spread, color = color)
    }
}
