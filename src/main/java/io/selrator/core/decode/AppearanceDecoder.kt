/*
 * Validates a loosely typed appearance map into a fixed map with the keys fill, border, shadow,
 * opacity and cornerRadius. Fill, border and shadow are handed to their own decoders. If any part
 * is present but invalid, the whole result is null, while absent parts come out as null entries.
 * When no border map is given, flat legacy border keys are gathered into a border-shaped map and
 * run through the same border decoder.
 */
package io.selrator.core.decode

object AppearanceDecoder {

    fun parseAppearance(input: Any?): Map<String, Any?>? {
        if (input !is Map<*, *>) return null
        val dict = input

        var fill: Map<String, Any?>? = null
        val fillRaw = dict["fill"]
        if (fillRaw != null) {
            fill = FillDecoder.parseFill(fillRaw) ?: return null
        }

        var border: Map<String, Any?>? = null
        val borderRaw = dict["border"]
        if (borderRaw != null) {
            // Provided `border` is the source of truth even if invalid.
            border = BorderDecoder.parseBorder(borderRaw) ?: return null
        } else if (hasLegacyBorderKeys(dict)) {
            // Legacy keys are renamed to the border decoder's names, and cornerRadius wins over
            // borderRadius as radius.uniform. So {borderWidth: 2, cornerRadius: 4} yields width
            // 2.0 and a radius whose uniform is 4.0.
            val synth = LinkedHashMap<String, Any?>()
            dict["borderWidth"]?.let { synth["width"] = it }
            dict["borderColor"]?.let { synth["color"] = it }
            dict["borderColorResolved"]?.let { synth["resolvedColor"] = it }
            dict["borderStyle"]?.let { synth["style"] = it }
            val cr: Any? = dict["cornerRadius"] ?: dict["borderRadius"]
            if (cr != null) {
                synth["radius"] = mapOf("uniform" to cr)
            }
            dict["borderTop"]?.let { synth["top"] = it }
            dict["borderRight"]?.let { synth["right"] = it }
            dict["borderBottom"]?.let { synth["bottom"] = it }
            dict["borderLeft"]?.let { synth["left"] = it }
            border = BorderDecoder.parseBorder(synth) ?: return null
        }

        var shadow: Map<String, Any?>? = null
        val shadowRaw = dict["shadow"]
        if (shadowRaw != null) {
            shadow = ShadowDecoder.parseShadow(shadowRaw) ?: return null
        }

        var opacity: Double? = null
        val opRaw = dict["opacity"]
        if (opRaw != null) {
            if (opRaw is Boolean) return null
            if (opRaw !is Number) return null
            val d = opRaw.toDouble()
            if (d.isInfinite() || d.isNaN()) return null
            // Only 0 through 100 pass, so 50 becomes 0.5 while 0.5 and 1 are kept as given.
            if (d < 0 || d > 100) return null
            // Values above 1 are read as percentages.
            opacity = if (d <= 1) d else d / 100.0
        }

        var cornerRadius: Double? = null
        val crRaw = dict["cornerRadius"]
        // A top-level cornerRadius is kept only when no border was decoded. With legacy keys it
        // has already gone into the border's radius, and with an explicit border it is dropped.
        // Radius keys are not in LEGACY_KEYS, so a cornerRadius on its own never starts the legacy
        // path and is read here instead.
        if (crRaw != null && border == null) {
            if (crRaw is Boolean) return null
            if (crRaw !is Number) return null
            val d = crRaw.toDouble()
            if (d.isInfinite() || d.isNaN()) return null
            cornerRadius = d
        }

        return mapOf(
            "fill" to fill,
            "border" to border,
            "shadow" to shadow,
            "opacity" to opacity,
            "cornerRadius" to cornerRadius
        )
    }

    private val LEGACY_KEYS = listOf(
        "borderWidth",
        "borderColor",
        "borderColorResolved",
        "borderStyle",
        "borderTop",
        "borderBottom",
        "borderLeft",
        "borderRight"
    )

    private fun hasLegacyBorderKeys(dict: Map<*, *>): Boolean =
        LEGACY_KEYS.any { dict[it] != null }
}
