/*
 * Checks a loosely typed screen-layout map and rebuilds it as a map with exactly five keys: gap,
 * alignment, safeArea, safeAreaInsets and padding. Fields are checked one at a time. An absent or
 * null field becomes null, and the first field that fails makes the whole decode return null
 * instead of a partial result.
 */
package io.selrator.core.decode

object ScreenLayoutDecoder {
    private val VALID_ALIGNMENT = setOf("start", "center", "end")

    /**
     * Strictly decodes a screen layout. Returns `null` when [input] is
     * malformed (non-object, invalid sub-field). Padding sides accept either
     * plain numbers or objects with a numeric `value`.
     */
    @Suppress("ReturnCount")
    fun parseScreenLayout(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null

        // If gap is present but LengthDecoder rejects it, the whole decode returns null; an absent
        // gap just stays null.
        val gap: String? = if (dict["gap"] != null) {
            LengthDecoder.parseLength(dict["gap"]) ?: return null
        } else {
            null
        }

        val alignment: String? = if (dict["alignment"] != null) {
            when (val raw = dict["alignment"]) {
                !is String -> return null
                // Matching is exact and case-sensitive, so "Center" is rejected even though the
                // set holds "center".
                !in VALID_ALIGNMENT -> return null
                else -> raw
            }
        } else {
            null
        }

        val safeArea: Boolean? = if (dict["safeArea"] != null) {
            when (val raw = dict["safeArea"]) {
                !is Boolean -> return null
                else -> raw
            }
        } else {
            null
        }

        val safeAreaInsets: Boolean? = if (dict["safeAreaInsets"] != null) {
            when (val raw = dict["safeAreaInsets"]) {
                !is Boolean -> return null
                else -> raw
            }
        } else {
            null
        }

        val padding: Map<String, Any?>? = if (dict["padding"] != null) {
            val p = dict["padding"] as? Map<*, *> ?: return null
            // All four sides start as null, so the result always has every side key, even for an
            // empty padding object.
            val padResult = mutableMapOf<String, Any?>(
                "top" to null,
                "right" to null,
                "bottom" to null,
                "left" to null,
            )
            for (side in listOf("top", "right", "bottom", "left")) {
                // A missing or null side is skipped and keeps its null value; for example {"top":
                // 8} gives top 8.0 and the other three null.
                val raw = p[side] ?: continue
                when (raw) {
                    is Boolean -> return null // per-side booleans are not allowed
                    is Number -> {
                        val v = raw.toDouble()
                        if (v.isInfinite() || v.isNaN()) return null
                        padResult[side] = v
                    }
                    is Map<*, *> -> {
                        // treat as a tagged dimension object; accept only numeric value
                        val valNum = raw["value"]
                        // This when has no else branch, so only a Number gets past it, which lets
                        // valNum be used as a Number below; an object without a value key is
                        // rejected.
                        when (valNum) {
                            is Boolean -> return null
                            !is Number -> return null
                        }
                        val v = valNum.toDouble()
                        if (v.isInfinite() || v.isNaN()) return null
                        padResult[side] = v
                    }
                    else -> return null // any other per-side type is invalid in padding
                }
            }
            padResult
        } else {
            null
        }

        return mapOf(
            "gap" to gap,
            "alignment" to alignment,
            "safeArea" to safeArea,
            "safeAreaInsets" to safeAreaInsets,
            "padding" to padding,
        )
    }
}
