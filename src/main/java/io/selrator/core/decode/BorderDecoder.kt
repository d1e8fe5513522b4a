/*
 * Validates a border map into fixed keys for overall width, color and style, four optional sides
 * and an optional radius. Each helper returns a Result, which separates an absent field (valid,
 * null value) from a malformed one (invalid). parseBorder checks the fields in order and returns
 * null at the first invalid one, so a single bad side discards the whole border. Colors are
 * normalized to hex through ColorDecoder, and styles are lower-cased and limited to solid, dashed,
 * dotted and none.
 */
package io.selrator.core.decode

object BorderDecoder {

    private val VALID_STYLES = setOf("solid", "dashed", "dotted", "none")

    fun parseBorder(input: Any?): Map<String, Any?>? {
        if (input !is Map<*, *>) return null
        val dict = input

        val widthResult = decodeOptionalNumber(dict["width"])
        if (widthResult.invalid) return null

        val colorResult = decodeOptionalColor(dict["color"], dict["resolvedColor"])
        if (colorResult.invalid) return null

        val styleResult = decodeOptionalStyle(dict["style"])
        if (styleResult.invalid) return null

        val top = decodeSide(dict["top"])
        if (top.invalid) return null
        val right = decodeSide(dict["right"])
        if (right.invalid) return null
        val bottom = decodeSide(dict["bottom"])
        if (bottom.invalid) return null
        val left = decodeSide(dict["left"])
        if (left.invalid) return null

        val radius = decodeRadius(dict["radius"])
        if (radius.invalid) return null

        return mapOf(
            "width" to widthResult.value,
            "color" to colorResult.value,
            "style" to styleResult.value,
            "top" to top.value,
            "right" to right.value,
            "bottom" to bottom.value,
            "left" to left.value,
            "radius" to radius.value
        )
    }

    private data class Result<T>(val invalid: Boolean, val value: T?)

    /**
     * Accepts any finite Number, including zero and negatives, and converts it to Double. Booleans
     * and other types are invalid.
     */
    private fun decodeOptionalNumber(raw: Any?): Result<Double?> {
        if (raw == null) return Result(false, null)
        if (raw is Boolean) return Result(true, null)
        if (raw !is Number) return Result(true, null)
        val d = raw.toDouble()
        if (d.isInfinite() || d.isNaN()) return Result(true, null)
        return Result(false, d)
    }

    /**
     * resolvedColor is tried first, and if it is a String that does not parse, color is tried
     * next. So {resolvedColor: "bogus", color: "#fff"} gives "#FFFFFF". A non-String in a slot
     * that is reached makes the result invalid, and so does the case where neither value parses.
     */
    private fun decodeOptionalColor(color: Any?, resolved: Any?): Result<String?> {
        if (color == null && resolved == null) return Result(false, null)
        if (resolved != null) {
            if (resolved !is String) return Result(true, null)
            val h = ColorDecoder.parseColorToHex(resolved)
            if (h != null) return Result(false, h)
        }
        if (color != null) {
            if (color !is String) return Result(true, null)
            val h = ColorDecoder.parseColorToHex(color)
            if (h != null) return Result(false, h)
        }
        return Result(true, null)
    }

    private fun decodeOptionalStyle(raw: Any?): Result<String?> {
        if (raw == null) return Result(false, null)
        if (raw !is String) return Result(true, null)
        // Matching ignores case, so "Dashed" is stored as "dashed".
        val lower = raw.lowercase()
        if (lower !in VALID_STYLES) return Result(true, null)
        return Result(false, lower)
    }

    /**
     * Unlike the top-level fields, a side fills in defaults: a missing width becomes 0.0 and a
     * missing style becomes "solid", while color stays null when absent. {width: 1} therefore
     * yields width 1.0, color null and style "solid".
     */
    private fun decodeSide(raw: Any?): Result<Map<String, Any?>?> {
        if (raw == null) return Result(false, null)
        if (raw !is Map<*, *>) return Result(true, null)
        val dict = raw

        var width = 0.0
        val wRaw = dict["width"]
        if (wRaw != null) {
            if (wRaw is Boolean) return Result(true, null)
            if (wRaw !is Number) return Result(true, null)
            val d = wRaw.toDouble()
            if (d.isInfinite() || d.isNaN()) return Result(true, null)
            width = d
        }

        val colorResult = decodeOptionalColor(dict["color"], dict["resolvedColor"])
        if (colorResult.invalid) return Result(true, null)

        var style = "solid"
        val sRaw = dict["style"]
        if (sRaw != null) {
            if (sRaw !is String) return Result(true, null)
            val lower = sRaw.lowercase()
            if (lower !in VALID_STYLES) return Result(true, null)
            style = lower
        }

        return Result(
            false,
            mapOf(
                "width" to width,
                "color" to colorResult.value,
                "style" to style
            )
        )
    }

    /**
     * Always emits all five corner keys in a fixed order, with null for missing ones. Other keys
     * in the input are ignored. Any present value that is not a finite number makes the radius
     * invalid.
     */
    private fun decodeRadius(raw: Any?): Result<Map<String, Any?>?> {
        if (raw == null) return Result(false, null)
        if (raw !is Map<*, *>) return Result(true, null)
        val dict = raw

        val fields = listOf("topLeft", "topRight", "bottomLeft", "bottomRight", "uniform")
        val out = LinkedHashMap<String, Any?>()
        for (f in fields) {
            val v = dict[f]
            if (v == null) {
                out[f] = null
                continue
            }
            if (v is Boolean) return Result(true, null)
            if (v !is Number) return Result(true, null)
            val d = v.toDouble()
            if (d.isInfinite() || d.isNaN()) return Result(true, null)
            out[f] = d
        }
        return Result(false, out)
    }
}
