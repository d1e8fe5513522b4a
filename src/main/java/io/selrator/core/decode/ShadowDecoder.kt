/*
 * Checks a shadow map and rebuilds it with x, y, blur, spread, color, opacity and inset. Numeric
 * fields go through decodeNumberOrDefault, which gives 0.0 when a field is absent. Opacity goes
 * through decodeOpacity, whose OpacityResult tells "absent" apart from "invalid", which a bare
 * null could not do. Any invalid field makes parseShadow return null.
 */
package io.selrator.core.decode

object ShadowDecoder {
    /**
     * Strictly decodes a shadow descriptor.
     *
     * Required: `color` (or `resolvedColor`). Optional: x, y, blur, spread,
     * opacity, inset. Returns `null` when [input] is malformed or blur is
     * negative.
     */
    @Suppress("ReturnCount")
    fun parseShadow(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null

        // resolvedColor wins when it is a string ColorDecoder accepts; otherwise color is tried,
        // so an unparseable resolvedColor falls back instead of failing.
        var color = (dict["resolvedColor"] as? String)?.let { ColorDecoder.parseColorToHex(it) }
        if (color == null) {
            color = (dict["color"] as? String)?.let { ColorDecoder.parseColorToHex(it) }
        }
        val resolvedColor = color ?: return null

        val x = decodeNumberOrDefault(dict["x"], 0.0) ?: return null
        val y = decodeNumberOrDefault(dict["y"], 0.0) ?: return null

        val blur = decodeNumberOrDefault(dict["blur"], 0.0) ?: return null
        // Only blur has a bound; negative x, y and spread pass.
        if (blur < 0.0) return null

        val spread = decodeNumberOrDefault(dict["spread"], 0.0) ?: return null

        val opacityResult = decodeOpacity(dict["opacity"])
        if (opacityResult.invalid) return null
        val opacity = opacityResult.value // null means not provided

        // Unlike opacity, inset always gets a value, and absent means false.
        val inset: Boolean = if (dict["inset"] != null) {
            when (val raw = dict["inset"]) {
                !is Boolean -> return null
                else -> raw
            }
        } else {
            false
        }

        return mapOf(
            "x" to x,
            "y" to y,
            "blur" to blur,
            "spread" to spread,
            "color" to resolvedColor,
            "opacity" to opacity,
            "inset" to inset,
        )
    }

    /**
     * Returns null only for a present value that is non-numeric, Boolean, infinite or NaN; callers
     * treat that null as failure.
     */
    private fun decodeNumberOrDefault(raw: Any?, defaultValue: Double): Double? = when (raw) {
        null -> defaultValue
        is Boolean -> null
        is Number -> {
            val d = raw.toDouble()
            if (d.isInfinite() || d.isNaN()) null else d
        }
        else -> null
    }

    private data class OpacityResult(
        val invalid: Boolean,
        val value: Double?,
    )

    private fun decodeOpacity(raw: Any?): OpacityResult = when (raw) {
        null -> OpacityResult(invalid = false, value = null)
        is Boolean -> OpacityResult(invalid = true, value = null)
        is Number -> {
            // Values up to 1 count as fractions and larger ones as percentages: 0.4 stays 0.4, 40
            // becomes 0.4, and 1 means full opacity, not 1%; anything below 0 or above 100 is
            // invalid.
            val d = raw.toDouble()
            if (d.isInfinite() || d.isNaN()) {
                OpacityResult(invalid = true, value = null)
            } else if (d < 0 || d > 100) {
                OpacityResult(invalid = true, value = null)
            } else if (d <= 1) {
                // already 0-1
                OpacityResult(invalid = false, value = d)
            } else {
                // 0-100 percentage — convert
                OpacityResult(invalid = false, value = d / 100.0)
            }
        }
        else -> OpacityResult(invalid = true, value = null)
    }
}
