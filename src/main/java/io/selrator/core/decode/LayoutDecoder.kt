/*
 * Validates a loosely typed layout map and rebuilds it with a fixed set of ten keys, returning
 * null for the whole layout if any present field is malformed. Each optional field goes through a
 * helper returning a Result whose invalid flag separates an absent value, which becomes null, from
 * a malformed one, which makes parseLayout return null at once. type and direction are lowercased
 * and checked against fixed sets, padding and margin are brought to four sides, and gap is passed
 * to LengthDecoder.parseLength.
 */
package io.selrator.core.decode

/**
 * Decode layout DTO → resolved map. Holds no cross-template state.
 */
object LayoutDecoder {
    private val VALID_TYPES = setOf("row", "column", "grid", "absolute", "wrap", "layered")
    private val VALID_DIRECTIONS = setOf("horizontal", "vertical", "layered")

    fun parseLayout(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        @Suppress("UNCHECKED_CAST")
        val d = dict as Map<String, Any?>

        val typeResult = decodeOptionalEnum(d["type"], VALID_TYPES)
        if (typeResult.invalid) return null
        val directionResult = decodeOptionalEnum(d["direction"], VALID_DIRECTIONS)
        if (directionResult.invalid) return null
        val paddingResult = decodePadding(d["padding"])
        if (paddingResult.invalid) return null
        val marginResult = decodePadding(d["margin"])
        if (marginResult.invalid) return null
        // A present gap for which LengthDecoder.parseLength yields null rejects the layout; an
        // absent gap stays null.
        val gap: String? = when (val gapRaw = d["gap"]) {
            null -> null
            else -> LengthDecoder.parseLength(gapRaw) ?: return null
        }
        // Alignment and distribution strings are passed through without a value check and with
        // their case intact, unlike type and direction.
        val alignmentResult = decodeOptionalString(d["alignment"])
        if (alignmentResult.invalid) return null
        val hAlignResult = decodeOptionalString(d["horizontalAlignment"])
        if (hAlignResult.invalid) return null
        val vAlignResult = decodeOptionalString(d["verticalAlignment"])
        if (vAlignResult.invalid) return null
        val distributionResult = decodeOptionalString(d["distribution"])
        if (distributionResult.invalid) return null
        // Only a real Boolean is accepted for wrap; a string such as "true" rejects the layout.
        val wrap: Boolean? = when (val wrapRaw = d["wrap"]) {
            null -> null
            is Boolean -> wrapRaw
            else -> return null
        }

        // All ten keys are always present, with null for each field the input left out.
        return mapOf(
            "type" to typeResult.value,
            "direction" to directionResult.value,
            "padding" to paddingResult.value,
            "margin" to marginResult.value,
            "gap" to gap,
            "alignment" to alignmentResult.value,
            "horizontalAlignment" to hAlignResult.value,
            "verticalAlignment" to vAlignResult.value,
            "distribution" to distributionResult.value,
            "wrap" to wrap,
        )
    }

    private data class Result<T>(val invalid: Boolean, val value: T?)

    /**
     * Example: "Row" becomes "row", while "stack" or a number marks the field invalid.
     */
    private fun decodeOptionalEnum(raw: Any?, valid: Set<String>): Result<String> {
        if (raw == null) return Result(false, null)
        if (raw !is String) return Result(true, null)
        val lower = raw.lowercase()
        if (lower !in valid) return Result(true, null)
        return Result(false, lower)
    }

    private fun decodeOptionalString(raw: Any?): Result<String> {
        if (raw == null) return Result(false, null)
        if (raw !is String) return Result(true, null)
        return Result(false, raw)
    }

    /**
     * Serves both padding and margin. The result always lists top, right, bottom and left in that
     * order; a missing side becomes null and any other key in the input is ignored.
     */
    private fun decodePadding(raw: Any?): Result<Map<String, Any?>> {
        if (raw == null) return Result(false, null)
        @Suppress("UNCHECKED_CAST")
        val d = raw as? Map<String, Any?> ?: return Result(true, null)
        val sides = listOf("top", "right", "bottom", "left")
        val out = LinkedHashMap<String, Any?>()
        for (s in sides) {
            val v = d[s]
            if (v == null) {
                out[s] = null
            } else if (v is Boolean) {
                return Result(true, null)
            } else if (v is Number) {
                val n = v.toDouble()
                if (n.isInfinite() || n.isNaN()) return Result(true, null)
                out[s] = n
            } else if (v is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val sub = v as Map<String, Any?>
                val valNum = sub["value"]
                val n = when (valNum) {
                    null -> return Result(true, null)
                    is Boolean -> return Result(true, null)
                    is Number -> valNum.toDouble()
                    else -> return Result(true, null)
                }
                if (n.isInfinite() || n.isNaN()) return Result(true, null)
                out[s] = n
            } else {
                return Result(true, null)
            }
        }
        return Result(false, out)
    }
}
