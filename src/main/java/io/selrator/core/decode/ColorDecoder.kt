/*
 * Normalizes CSS-style color strings to upper-case hex, accepting #RGB, #RRGGBB and #RRGGBBAA
 * literals as well as rgb(), rgba(), hsl() and hsla(). After trimming, the anchored patterns are
 * tried in that order and the first full match decides the result. Anything else, including
 * out-of-range components, returns null. Forms with alpha append a fourth byte, giving #RRGGBBAA.
 */
package io.selrator.core.decode

import kotlin.text.Regex
import kotlin.text.RegexOption

object ColorDecoder {

    private val HEX_RE = Regex("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")
    private val RGB_RE = Regex(
        "^rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)$",
        RegexOption.IGNORE_CASE
    )
    /**
     * The alpha group accepts 0, 1, or a fraction such as .5 or 0.25.
     */
    private val RGBA_RE = Regex(
        "^rgba\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(0|1|0?\\.\\d+)\\s*\\)$",
        RegexOption.IGNORE_CASE
    )
    private val HSL_RE = Regex(
        "^hsl\\(\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*%\\s*,\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*%\\s*\\)$",
        RegexOption.IGNORE_CASE
    )
    private val HSLA_RE = Regex(
        "^hsla\\(\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*%\\s*,\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*%\\s*,\\s*(0|1|0?\\.\\d+)\\s*\\)$",
        RegexOption.IGNORE_CASE
    )

    fun parseColorToHex(input: String?): String? {
        if (input == null) return null
        val s = input.trim()
        if (s.isEmpty()) return null

        HEX_RE.matchEntire(s)?.let { m ->
            val body = m.groupValues[1]
            // Three digits are each doubled, so "#abc" becomes "#AABBCC".
            return if (body.length == 3) {
                val expanded = "#" +
                    body[0] + body[0] +
                    body[1] + body[1] +
                    body[2] + body[2]
                expanded.uppercase()
            } else {
                "#" + body.uppercase()
            }
        }

        RGB_RE.matchEntire(s)?.let { m ->
            val r = m.groupValues[1].toInt()
            val g = m.groupValues[2].toInt()
            val b = m.groupValues[3].toInt()
            // The patterns allow up to three digits, so values such as 300 match and are rejected
            // here.
            if (r > 255 || g > 255 || b > 255) return null
            return "#" + hexByte(r) + hexByte(g) + hexByte(b)
        }

        RGBA_RE.matchEntire(s)?.let { m ->
            val r = m.groupValues[1].toInt()
            val g = m.groupValues[2].toInt()
            val b = m.groupValues[3].toInt()
            val a = m.groupValues[4].toDouble()
            if (r > 255 || g > 255 || b > 255) return null
            if (a < 0 || a > 1) return null
            // Alpha is scaled to 0..255 with rint, which rounds halves to even. For example, 0.5
            // gives 127.5 and then 128, so rgba(255,0,0,0.5) becomes "#FF000080".
            val alphaByte = Math.rint(a * 255).toInt()
            return "#" + hexByte(r) + hexByte(g) + hexByte(b) + hexByte(alphaByte)
        }

        HSL_RE.matchEntire(s)?.let { m ->
            val h = m.groupValues[1].toDouble()
            val sat = m.groupValues[2].toDouble()
            val l = m.groupValues[3].toDouble()
            // Hue is limited to 0..360 and saturation and lightness to 0..100 percent, which keeps
            // the sector index in hslToRgb within 0..6.
            if (h < 0 || h > 360 || sat < 0 || sat > 100 || l < 0 || l > 100) return null
            val (r, g, b) = hslToRgb(h, sat, l)
            return "#" + hexByte(r) + hexByte(g) + hexByte(b)
        }

        HSLA_RE.matchEntire(s)?.let { m ->
            val h = m.groupValues[1].toDouble()
            val sat = m.groupValues[2].toDouble()
            val l = m.groupValues[3].toDouble()
            val a = m.groupValues[4].toDouble()
            if (h < 0 || h > 360 || sat < 0 || sat > 100 || l < 0 || l > 100) return null
            if (a < 0 || a > 1) return null
            val (r, g, b) = hslToRgb(h, sat, l)
            val alphaByte = Math.rint(a * 255).toInt()
            return "#" + hexByte(r) + hexByte(g) + hexByte(b) + hexByte(alphaByte)
        }

        return null
    }

    /**
     * Uses the usual chroma-based HSL conversion: c is the chroma, hPrime picks one of six hue
     * sectors, and m lifts all channels to the lightness. For hsl(120,100%,50%), c=1, hPrime=2 and
     * x=0, giving (0,1,0) plus m=0, which is (0,255,0). Hue 360 gives hPrime 6 and x 0, so it
     * lands in the last sector as pure red, the same as hue 0.
     */
    private fun hslToRgb(h: Double, s: Double, l: Double): Triple<Int, Int, Int> {
        val sNorm = s / 100.0
        val lNorm = l / 100.0
        val c = (1.0 - Math.abs(2.0 * lNorm - 1.0)) * sNorm
        val hPrime = h / 60.0
        val x = c * (1.0 - Math.abs(hPrime % 2.0 - 1.0))
        val r1: Double
        val g1: Double
        val b1: Double
        when {
            hPrime >= 0 && hPrime < 1 -> { r1 = c; g1 = x; b1 = 0.0 }
            hPrime < 2 -> { r1 = x; g1 = c; b1 = 0.0 }
            hPrime < 3 -> { r1 = 0.0; g1 = c; b1 = x }
            hPrime < 4 -> { r1 = 0.0; g1 = x; b1 = c }
            hPrime < 5 -> { r1 = x; g1 = 0.0; b1 = c }
            hPrime <= 6 -> { r1 = c; g1 = 0.0; b1 = x }
            else -> { r1 = 0.0; g1 = 0.0; b1 = 0.0 }
        }
        val m = lNorm - c / 2.0
        return Triple(
            Math.rint((r1 + m) * 255).toInt(),
            Math.rint((g1 + m) * 255).toInt(),
            Math.rint((b1 + m) * 255).toInt()
        )
    }

    /**
     * Produces two upper-case hex digits; callers only pass values in 0..255.
     */
    private fun hexByte(n: Int): String = String.format("%02X", n)
}
