/*
 * Checks a map of named color strings and builds a ValidationResult. Values starting with "#" get
 * hex-format checks that add errors. The "background" and "foreground" pair goes through
 * calculateLuminance for contrast and light/dark checks, and four keys are checked for presence;
 * both of these only add warnings. isValid depends on errors alone, so a map full of warnings
 * still passes. logValidationResults writes a finished result to Logcat, errors first and then
 * warnings.
 */
package io.selrator.core.utils

import android.util.Log
import kotlin.math.abs

/**
 * ConfigColorValidator - Validates resolved colors for correctness.
 *
 * This class inspects resolved colors to ensure they are valid hex colors
 * and detects common issues like:
 * - Malformed hex values
 * - Low contrast between background and foreground
 * - Missing critical colors
 *
 * Usage:
 * ```kotlin
 * val result = ConfigColorValidator.validateResolvedColors(resolvedColors)
 * if (!result.isValid) {
 *     result.errors.forEach { error -> Log.e("Config", error.message) }
 * }
 * ```
 */
object ConfigColorValidator {

    private const val TAG = "ConfigColorValidator"

    /**
     * Result of color validation.
     * @property isValid Whether the colors pass all validation checks
     * @property warnings List of non-critical issues
     * @property errors List of critical issues that indicate broken colors
     */
    data class ValidationResult(
        val isValid: Boolean,
        val warnings: List<Warning>,
        val errors: List<Error>
    ) {
        /**
         * The code is a fixed identifier set in validateResolvedColors, such as "MALFORMED_HEX" or
         * "LOW_CONTRAST"; message is free text that includes the offending key and value.
         */
        data class Warning(val code: String, val message: String)
        data class Error(val code: String, val message: String)
    }

    /**
     * Validate pre-resolved colors from config.
     * Checks for common issues that indicate broken or malformed colors.
     *
     * @param resolvedColors The resolved colors map
     * @return ValidationResult with warnings and errors
     */
    fun validateResolvedColors(resolvedColors: Map<String, String>?): ValidationResult {
        val warnings = mutableListOf<ValidationResult.Warning>()
        val errors = mutableListOf<ValidationResult.Error>()

        // No resolved colors = warning (using defaults may be intentional)
        if (resolvedColors == null) {
            warnings.add(
                ValidationResult.Warning(
                    code = "NO_RESOLVED_COLORS",
                    message = "No pre-resolved colors in config - CSS variables may not resolve correctly"
                )
            )
            // A null map returns early with only this warning, so the contrast and
            // missing-critical-color checks never run; an empty map runs them and warns about all
            // four critical keys.
            return ValidationResult(isValid = true, warnings = warnings, errors = errors)
        }

        Log.d(TAG, "Validating ${resolvedColors.size} resolved colors")

        // Check each color value
        for ((key, value) in resolvedColors) {
            // Check hex colors for format
            if (value.startsWith("#")) {
                // Values without a leading "#" skip the format checks entirely, so names like
                // "red" or "rgb(...)" never produce errors.
                val cleanHex = value.removePrefix("#")
                val validLengths = listOf(3, 4, 6, 8) // 3=RGB, 4=RGBA, 6=RRGGBB, 8=RRGGBBAA

                // "#12345" fails here with 5 chars. A bare "#" fails with 0 chars, and the
                // character check below passes it because all{} is true on an empty string.
                if (cleanHex.length !in validLengths) {
                    errors.add(
                        ValidationResult.Error(
                            code = "MALFORMED_HEX",
                            message = "Invalid hex length for '$key': $value (${cleanHex.length} chars, expected 3/4/6/8)"
                        )
                    )
                    Log.e(TAG, "MALFORMED_HEX: $key = $value (${cleanHex.length} chars)")
                }

                // Check for invalid hex characters
                if (!cleanHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                    // The length and character checks run independently, so "#12g45" produces both
                    // MALFORMED_HEX and INVALID_HEX_CHARS, while "#zzz" produces only
                    // INVALID_HEX_CHARS.
                    errors.add(
                        ValidationResult.Error(
                            code = "INVALID_HEX_CHARS",
                            message = "Invalid hex characters in '$key': $value"
                        )
                    )
                    Log.e(TAG, "INVALID_HEX_CHARS: $key = $value")
                }
            }
        }

        // Check contrast between background and foreground
        val bg = resolvedColors["background"]
        val fg = resolvedColors["foreground"]

        // The pair checks need both keys present; if either is missing, the only warning raised
        // for it is MISSING_CRITICAL_COLOR below.
        if (bg != null && fg != null) {
            val bgLum = calculateLuminance(bg)
            val fgLum = calculateLuminance(fg)

            Log.d(TAG, "Luminance check: background=$bgLum, foreground=$fgLum")

            // Check for low contrast
            val contrast = abs(bgLum - fgLum)
            // The threshold applies to the raw luminance difference: "#000000" against "#ffffff"
            // gives 1.0. Two non-hex values both map to 0.5, giving 0.0 here, which warns.
            if (contrast < 0.3) {
                warnings.add(
                    ValidationResult.Warning(
                        code = "LOW_CONTRAST",
                        message = "Low contrast between background and foreground (${String.format("%.2f", contrast)}). Text may be hard to read."
                    )
                )
                Log.w(TAG, "LOW_CONTRAST: bg=$bg (lum=${String.format("%.2f", bgLum)}), fg=$fg (lum=${String.format("%.2f", fgLum)})")
            }

            // Check for theme mismatch (both dark or both light)
            val bgIsDark = bgLum < 0.5
            // Exactly 0.5 counts as light. Two non-hex colors therefore also trigger
            // THEME_MISMATCH_LIGHT as well as LOW_CONTRAST, because the two checks do not exclude
            // each other.
            val fgIsDark = fgLum < 0.5

            if (bgIsDark && fgIsDark) {
                warnings.add(
                    ValidationResult.Warning(
                        code = "THEME_MISMATCH_DARK",
                        message = "Both background and foreground are dark - text may be invisible on dark backgrounds"
                    )
                )
                Log.w(TAG, "THEME_MISMATCH: Both bg and fg are dark! bg=$bg, fg=$fg")
            } else if (!bgIsDark && !fgIsDark) {
                warnings.add(
                    ValidationResult.Warning(
                        code = "THEME_MISMATCH_LIGHT",
                        message = "Both background and foreground are light - text may be invisible on light backgrounds"
                    )
                )
                Log.w(TAG, "THEME_MISMATCH: Both bg and fg are light! bg=$bg, fg=$fg")
            }
        }

        // Check for missing critical colors
        val criticalKeys = listOf("background", "foreground", "primary", "card")
        for (key in criticalKeys) {
            // Only an absent key counts as missing; a key that is present but holds a malformed or
            // non-hex value satisfies this check.
            if (resolvedColors[key] == null) {
                warnings.add(
                    ValidationResult.Warning(
                        code = "MISSING_CRITICAL_COLOR",
                        message = "Missing critical color: '$key' - may fall back to defaults"
                    )
                )
                Log.w(TAG, "MISSING_CRITICAL_COLOR: $key")
            }
        }

        // Warnings never affect validity; only MALFORMED_HEX and INVALID_HEX_CHARS can make this
        // false.
        val isValid = errors.isEmpty()
        Log.d(TAG, "Validation complete: valid=$isValid, warnings=${warnings.size}, errors=${errors.size}")

        return ValidationResult(isValid = isValid, warnings = warnings, errors = errors)
    }

    /**
     * Calculate the perceived luminance of a color (0 = black, 1 = white).
     * Uses the standard luminance formula for RGB colors.
     *
     * @param colorString Hex color string (#RGB, #RRGGBB, or #RRGGBBAA)
     * @return Luminance value between 0 and 1
     */
    fun calculateLuminance(colorString: String): Float {
        // Only hex colors are supported
        if (!colorString.startsWith("#")) {
            // This neutral 0.5 is also returned for unsupported lengths and parse failures, so
            // callers cannot tell it apart from a real mid-grey.
            return 0.5f // Non-hex colors default to middle
        }

        val cleanHex = colorString.removePrefix("#")

        return try {
            // For "#336699", r=51, g=102 and b=153, giving (10.84 + 72.95 + 11.05) / 255 ≈ 0.372.
            val (r, g, b) = when (cleanHex.length) {
                3 -> {
                    // #RGB format - expand to full RGB
                    val r = "${cleanHex[0]}${cleanHex[0]}".toInt(16)
                    val g = "${cleanHex[1]}${cleanHex[1]}".toInt(16)
                    val b = "${cleanHex[2]}${cleanHex[2]}".toInt(16)
                    Triple(r, g, b)
                }
                // The alpha byte of an 8-char value is ignored. A 4-char "#RGBA" passes
                // validateResolvedColors but falls to the else branch here and returns 0.5.
                6, 8 -> {
                    // #RRGGBB or #RRGGBBAA format
                    val r = cleanHex.substring(0, 2).toInt(16)
                    val g = cleanHex.substring(2, 4).toInt(16)
                    val b = cleanHex.substring(4, 6).toInt(16)
                    Triple(r, g, b)
                }
                else -> return 0.5f // Unsupported length
            }

            // Standard luminance formula (ITU BT.709)
            val luminance = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f

            // Clamp to valid range
            luminance.coerceIn(0f, 1f)
        } catch (e: Exception) {
            // Reached when toInt(16) throws on non-hex characters, so "#zzz" logs and yields 0.5
            // rather than propagating the exception.
            Log.e(TAG, "Failed to calculate luminance for: $colorString", e)
            0.5f // Default to middle on error
        }
    }

    /**
     * Log validation results in a formatted way.
     */
    fun logValidationResults(result: ValidationResult) {
        if (result.errors.isNotEmpty()) {
            Log.e(TAG, "=== COLOR VALIDATION ERRORS (${result.errors.size}) ===")
            result.errors.forEach { error ->
                Log.e(TAG, "[${error.code}] ${error.message}")
            }
        }

        if (result.warnings.isNotEmpty()) {
            Log.w(TAG, "=== COLOR VALIDATION WARNINGS (${result.warnings.size}) ===")
            result.warnings.forEach { warning ->
                Log.w(TAG, "[${warning.code}] ${warning.message}")
            }
        }

        // The success line is logged only when there are no errors and no warnings; a valid result
        // that has warnings logs just the warnings block.
        if (result.isValid && result.warnings.isEmpty()) {
            Log.d(TAG, "Color validation passed with no issues")
        }
    }
}
