/*
 * Turns a loosely typed fill map into a normalized map for a solid color, gradient or image fill,
 * returning null if any present part is malformed. parseFill chooses the branch by the
 * case-insensitive type and delegates to parseGradient or parseImageFill, which use
 * parseGradientStop and decodeOpacity. Opacities and stop positions share one scale rule: values
 * from 0 to 1 stay fractions and values above 1 up to 100 are divided by 100. The object holds
 * only constant lookup sets, so calls need no particular order.
 */
package io.selrator.core.decode

/**
 * Decode fill DTO (solid / gradient / image) → resolved maps.
 */
object FillDecoder {
    private val VALID_FIT = setOf("cover", "contain", "fill", "none", "tile", "stretch")
    private val VALID_POSITION = setOf(
        "center",
        "top",
        "bottom",
        "left",
        "right",
        "top-left",
        "top-right",
        "bottom-left",
        "bottom-right",
    )
    private val VALID_GRADIENT_TYPES = setOf("linear", "radial")

    fun parseFill(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        @Suppress("UNCHECKED_CAST")
        val d = dict as Map<String, Any?>
        val typeRaw = d["type"] as? String ?: return null
        val type = typeRaw.lowercase()
        // Fill opacity is checked before the type branch, so a malformed opacity rejects every
        // fill type, while an absent one gives a null opacity.
        val opacityResult = decodeOpacity(d["opacity"])
        if (opacityResult.invalid) return null
        val opacity = opacityResult.value
        return when (type) {
            "color" -> {
                // resolvedColor wins over color, but if resolvedColor is absent or ColorDecoder
                // yields null for it, color is tried next; null from both rejects the fill.
                val hex = (d["resolvedColor"] as? String)?.let { ColorDecoder.parseColorToHex(it) }
                    ?: (d["color"] as? String)?.let { ColorDecoder.parseColorToHex(it) }
                    ?: return null
                // Every branch returns the same five keys, with the other fill kinds' fields set
                // to null, and type in lowercase.
                mapOf(
                    "type" to "color",
                    "color" to hex,
                    "opacity" to opacity,
                    "gradient" to null,
                    "image" to null,
                )
            }
            "image" -> {
                val image = parseImageFill(d["image"]) ?: return null
                mapOf(
                    "type" to "image",
                    "color" to null,
                    "opacity" to opacity,
                    "gradient" to null,
                    "image" to image,
                )
            }
            "gradient" -> {
                val gradient = parseGradient(d["gradient"]) ?: return null
                mapOf(
                    "type" to "gradient",
                    "color" to null,
                    "opacity" to opacity,
                    "gradient" to gradient,
                    "image" to null,
                )
            }
            else -> null
        }
    }

    fun parseGradient(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        @Suppress("UNCHECKED_CAST")
        val d = dict as Map<String, Any?>
        val type = (d["type"] as? String)?.lowercase() ?: "linear"
        if (type !in VALID_GRADIENT_TYPES) return null
        // A missing angle defaults to 0.0; booleans, strings and non-finite numbers reject the
        // gradient instead of falling back.
        val angle: Double = when (val raw = d["angle"]) {
            null -> 0.0
            is Boolean -> return null
            is Number -> {
                val v = raw.toDouble()
                if (v.isInfinite() || v.isNaN()) return null
                v
            }
            else -> return null
        }
        // Stops must be a non-empty list, and one malformed stop rejects the whole gradient; valid
        // stops keep their input order.
        val rawStops = d["stops"] as? List<*> ?: return null
        if (rawStops.isEmpty()) return null
        val stops = mutableListOf<Map<String, Any?>>()
        for (raw in rawStops) {
            val stop = parseGradientStop(raw) ?: return null
            stops.add(stop)
        }
        return mapOf("type" to type, "angle" to angle, "stops" to stops)
    }

    private fun parseGradientStop(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        @Suppress("UNCHECKED_CAST")
        val d = dict as Map<String, Any?>
        val colorHex = (d["resolvedColor"] as? String)?.let { ColorDecoder.parseColorToHex(it) }
            ?: (d["color"] as? String)?.let { ColorDecoder.parseColorToHex(it) }
            ?: return null
        // position takes precedence over offset.
        val posRaw = d["position"] ?: d["offset"] ?: return null
        val posD: Double = when (posRaw) {
            is Boolean -> return null
            is Number -> posRaw.toDouble()
            is String -> {
                val p = posRaw.trim()
                // A trailing percent sign is stripped and the number read on the same scale as a
                // bare one, so "50%" and 50 both become 0.5.
                if (p.endsWith("%")) {
                    p.substring(0, p.length - 1).toDoubleOrNull() ?: return null
                } else {
                    p.toDoubleOrNull() ?: return null
                }
            }
            else -> return null
        }
        if (posD.isInfinite() || posD.isNaN()) return null
        // The range is checked on the raw value before scaling, so -1 or 101 reject the stop.
        if (posD < 0 || posD > 100) return null
        // Values up to 1 are fractions, larger ones are percentages.
        val position = if (posD <= 1.0) posD else posD / 100.0
        return mapOf("color" to colorHex, "position" to position)
    }

    private fun parseImageFill(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        @Suppress("UNCHECKED_CAST")
        val d = dict as Map<String, Any?>
        // A url that is empty or not a string rejects the image; fit and position default to cover
        // and center when absent but reject the image when present and unknown.
        val url = d["url"] as? String ?: return null
        if (url.isEmpty()) return null
        val fitRaw = (d["fit"] as? String)?.lowercase() ?: "cover"
        if (fitRaw !in VALID_FIT) return null
        val positionRaw = (d["position"] as? String)?.lowercase() ?: "center"
        if (positionRaw !in VALID_POSITION) return null
        // The image has its own opacity, decoded by the same rule as the fill-level opacity and
        // kept apart from it.
        val opacityResult = decodeOpacity(d["opacity"])
        if (opacityResult.invalid) return null
        return mapOf(
            "url" to url,
            "fit" to fitRaw,
            "position" to positionRaw,
            "opacity" to opacityResult.value,
        )
    }

    private data class OpacityResult(val invalid: Boolean, val value: Double?)
    // invalid separates an absent value (valid, null) from a present but malformed one

    private fun decodeOpacity(raw: Any?): OpacityResult {
        if (raw == null) return OpacityResult(false, null)
        /**
         * Booleans and non-numbers such as the string "50%" are malformed here; numbers must be
         * finite and within 0 to 100.
         */
        if (raw is Boolean) return OpacityResult(true, null)
        if (raw !is Number) return OpacityResult(true, null)
        val v = raw.toDouble()
        if (v.isInfinite() || v.isNaN()) return OpacityResult(true, null)
        if (v < 0 || v > 100) return OpacityResult(true, null)
        /**
         * Example: 0.4 stays 0.4, 80 becomes 0.8, and exactly 1 counts as a fraction and stays
         * 1.0.
         */
        return OpacityResult(false, if (v <= 1) v else v / 100.0)
    }
}
