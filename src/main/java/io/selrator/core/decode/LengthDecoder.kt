/*
 * Turns a length given as a number, a string or a map with `value` and `unit` into a number
 * followed by a lowercase unit, or null when it can't be read. All three paths share formatNumber,
 * so equal lengths print alike, and a missing unit becomes px.
 */
package io.selrator.core.decode

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

object LengthDecoder {
  private val VALID_UNITS = setOf("px", "%", "vw", "vh", "rem", "em")
  /**
   * The whole trimmed string must match, so "+5", ".5" and "5 px" are rejected.
   */
  private val NUMBER_UNIT_RE = Regex("""^(-?\d+(?:\.\d+)?)(px|%|vw|vh|rem|em)?$""", RegexOption.IGNORE_CASE)

  fun parseLength(input: Any?): String? {
    if (input == null) return null
    if (input is Number) {
      val n = input.toDouble()
      if (n.isInfinite() || n.isNaN()) return null
      return formatNumber(n) + "px"
    }
    if (input is String) {
      val trimmed = input.trim()
      if (trimmed.isEmpty()) return null
      val match = NUMBER_UNIT_RE.matchEntire(trimmed) ?: return null
      val n = match.groupValues[1].toDoubleOrNull() ?: return null
      if (n.isInfinite() || n.isNaN()) return null
      // Group 2 is empty when no unit was written, so "12" becomes "12px" and " 1.50REM " becomes
      // "1.5rem".
      val unit = match.groupValues[2].ifEmpty { null } ?: "px"
      return "${formatNumber(n)}${unit.lowercase(Locale.ROOT)}"
    }
    if (input is Map<*, *>) {
      val unitRaw = input["unit"]
      val unit = when (unitRaw) {
        null -> "px"
        is String -> unitRaw.lowercase(Locale.ROOT)
        else -> return null
      }
      if (unit !in VALID_UNITS) return null
      val valueRaw = input["value"]
      val n = when (valueRaw) {
        is Number -> valueRaw.toDouble()
        is String -> valueRaw.trim().toDoubleOrNull() ?: return null
        else -> return null
      }
      if (n.isInfinite() || n.isNaN()) return null
      return "${formatNumber(n)}$unit"
    }
    return null
  }

  private fun formatNumber(n: Double): String {
    // Whole values under 1e15 print as integers (12.0 gives "12"). Others print with six decimals
    // and then lose trailing zeros, so 1.25 becomes "1.25".
    return if (n == floor(n) && abs(n) < 1e15) {
      n.toLong().toString()
    } else {
      var s = "%.6f".format(Locale.ROOT, n)
      // Strip trailing zeros
      while (s.endsWith("0")) s = s.dropLast(1)
      if (s.endsWith(".")) s = s.dropLast(1)
      s
    }
  }
}
