/*
 * Validates a theme dictionary into a new map with a dark-mode flag and two optional colour
 * palettes. Any bad field makes the whole result null. parseTheme checks the flag, then sends each
 * palette through decodePalette. decodePalette walks TOKEN_PAIRS and converts every colour it
 * finds with ColorDecoder. The Result type lets a missing palette come back as a null value while
 * a malformed one aborts the theme.
 */
package io.selrator.core.decode

import kotlin.collections.LinkedHashMap

/**
 * Theme decoder. Strict: the entire theme is null on any invalid field.
 *
 * Input: `lightResolvedColors` / `darkResolvedColors` are kebab-case palettes
 * (e.g., `"primary"`, `"primary-foreground"`) OR camelCase palettes
 * (e.g., `"primary"`, `"primaryForeground"`). Output has camelCase keys.
 *
 * Returns `null` if any input is invalid (wrong type, non-resolvable color
 * string, etc.).
 */
object ThemeDecoder {
    /**
     * Order matters twice: it fixes the key order of each output palette, and within a pair the
     * kebab key is tried before the camel key.
     */
    private val TOKEN_PAIRS: List<Pair<String, String>> = listOf(
        "primary" to "primary",
        "primary-foreground" to "primaryForeground",
        "secondary" to "secondary",
        "secondary-foreground" to "secondaryForeground",
        "background" to "background",
        "foreground" to "foreground",
        "card" to "card",
        "card-foreground" to "cardForeground",
        "muted" to "muted",
        "muted-foreground" to "mutedForeground",
        "accent" to "accent",
        "accent-foreground" to "accentForeground",
        "destructive" to "destructive",
        "destructive-foreground" to "destructiveForeground",
        "border" to "border",
        "input" to "input",
        "ring" to "ring",
        "popover" to "popover",
        "popover-foreground" to "popoverForeground",
        "success" to "success",
        "success-foreground" to "successForeground",
        "warning" to "warning",
        "warning-foreground" to "warningForeground",
        "info" to "info",
        "info-foreground" to "infoForeground",
    )

    fun parseTheme(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        // An absent flag defaults to false, but a non-Boolean value such as the string "true"
        // rejects the whole theme.
        val hasDarkModeCustomization = when (val raw = dict["hasDarkModeCustomization"]) {
            null -> false
            is Boolean -> raw
            else -> return null
        }
        // A missing palette is not an error; the output still has the key, with a null value.
        val light = decodePalette(dict["lightResolvedColors"])
        if (light.invalid) return null
        val dark = decodePalette(dict["darkResolvedColors"])
        if (dark.invalid) return null

        return mapOf<String, Any?>(
            "hasDarkModeCustomization" to hasDarkModeCustomization,
            "lightResolvedColors" to light.value,
            "darkResolvedColors" to dark.value,
        )
    }

    /**
     * Separates "absent" (invalid false, value null) from "malformed" (invalid true), which a
     * nullable map alone could not express.
     */
    private data class Result(val invalid: Boolean, val value: Map<String, String>?)

    private fun decodePalette(raw: Any?): Result {
        if (raw == null) return Result(false, null)
        val dict = raw as? Map<*, *> ?: return Result(true, null)
        val out = LinkedHashMap<String, String>()
        for ((kebab, camel) in TOKEN_PAIRS) {
            // If both spellings are present, the kebab one wins: {"primary-foreground": "#fff",
            // "primaryForeground": "red"} yields primaryForeground from "#fff". Tokens found under
            // neither key are left out, and keys not in TOKEN_PAIRS are ignored.
            val v = dict[kebab] ?: dict[camel] ?: continue
            if (v !is String) return Result(true, null)
            // A null from ColorDecoder fails the whole palette, and so the whole theme.
            val s = ColorDecoder.parseColorToHex(v) ?: return Result(true, null)
            out[camel] = s
        }
        return Result(false, out)
    }
}
