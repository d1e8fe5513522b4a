/*
 * Checks a loosely typed animation map and turns it into a fixed map of six sections, or returns
 * null if any section is malformed. parseAnimation passes each section to its own decoder, and any
 * decoder that reports invalid stops the whole parse. A missing section is not an error; its key
 * is kept with a null value. All section decoders share decodeEnum and decodeMs, which follow the
 * same rule: a null input is a valid null, while a wrong type or an unknown value is invalid.
 */
package io.selrator.core.decode

/** Element animation decoder. Returns an already-wire-shaped map or null on invalid. */
object AnimationDecoder {

    /**
     * Enter and exit share this set. "bounce" also appears in EASING, but each set is checked only
     * against its own field.
     */
    private val ENTER_EXIT_TYPES = setOf("fade-in","fade-out","slide-up","slide-down","slide-left","slide-right","bounce","flip","rotate","blur","scale")
    private val SCROLL_TYPES = setOf("parallax","fade-on-scroll","scale-on-scroll")
    private val INTERACTIVE_TYPES = setOf("hover","press")
    private val LOOP_TYPES = setOf("pulse","breathe","wiggle","shake")
    private val EASING = setOf("ease","ease-in","ease-out","ease-in-out","spring","bounce")

    fun parseAnimation(input: Any?): Map<String, Any?>? {
        // Because of type erasure, the cast checks only that the input is a Map. Key and value
        // types are not verified.
        val dict = input as? Map<String, Any?> ?: return null
        val enter = decodeEnterExit(dict["enter"]); if (enter.invalid) return null
        val exit = decodeEnterExit(dict["exit"]); if (exit.invalid) return null
        val scroll = decodeScroll(dict["scroll"]); if (scroll.invalid) return null
        val interactive = decodeInteractive(dict["interactive"]); if (interactive.invalid) return null
        val loop = decodeLoop(dict["loop"]); if (loop.invalid) return null
        val stagger = decodeStagger(dict["stagger"]); if (stagger.invalid) return null
        // Every key is always present. For example, {"loop":{"type":"pulse"}} gives
        // loop={type:pulse, duration:null, easing:null}, and the other five keys are null.
        return mapOf(
            "enter" to enter.value, "exit" to exit.value,
            "scroll" to scroll.value, "interactive" to interactive.value,
            "loop" to loop.value, "stagger" to stagger.value,
        )
    }

    /**
     * The invalid flag separates malformed input from absent input, since value is null in both
     * cases.
     */
    private data class Result(val invalid: Boolean, val value: Map<String, Any?>?)
    private data class EnumResult(val invalid: Boolean, val value: String?)
    private data class NumResult(val invalid: Boolean, val value: Double?)

    private fun decodeEnterExit(raw: Any?): Result {
        if (raw == null) return Result(false, null)
        val dict = raw as? Map<String, Any?> ?: return Result(true, null)
        /**
         * The type may be missing because decodeEnum accepts null, so an empty map decodes to a
         * map of all nulls.
         */
        val type = decodeEnum(dict["type"], ENTER_EXIT_TYPES)
        if (type.invalid) return Result(true, null)
        val dur = decodeMs(dict["duration"]); if (dur.invalid) return Result(true, null)
        val delay = decodeMs(dict["delay"]); if (delay.invalid) return Result(true, null)
        val eas = decodeEnum(dict["easing"], EASING)
        if (eas.invalid) return Result(true, null)
        return Result(false, mapOf("type" to type.value, "duration" to dur.value, "delay" to delay.value, "easing" to eas.value))
    }

    private fun decodeScroll(raw: Any?): Result {
        if (raw == null) return Result(false, null)
        val dict = raw as? Map<String, Any?> ?: return Result(true, null)
        val type = decodeEnum(dict["type"], SCROLL_TYPES)
        if (type.invalid) return Result(true, null)
        var intensity: Double? = null
        // The returns inside this inline let exit decodeScroll itself.
        dict["intensity"]?.let { r ->
            if (r is Boolean) return Result(true, null)
            val d = (r as? Number)?.toDouble() ?: return Result(true, null)
            // Intensity must be finite and within 0 to 1 inclusive. For example, 0.5 passes, but
            // 1.5 invalidates the scroll section and so the whole animation.
            if (d.isInfinite() || d.isNaN() || d < 0.0 || d > 1.0) return Result(true, null)
            intensity = d
        }
        return Result(false, mapOf("type" to type.value, "intensity" to intensity))
    }

    private fun decodeInteractive(raw: Any?): Result {
        if (raw == null) return Result(false, null)
        val dict = raw as? Map<String, Any?> ?: return Result(true, null)
        val type = decodeEnum(dict["type"], INTERACTIVE_TYPES)
        if (type.invalid) return Result(true, null)
        val dur = decodeMs(dict["duration"]); if (dur.invalid) return Result(true, null)
        return Result(false, mapOf("type" to type.value, "duration" to dur.value))
    }

    private fun decodeLoop(raw: Any?): Result {
        if (raw == null) return Result(false, null)
        val dict = raw as? Map<String, Any?> ?: return Result(true, null)
        val type = decodeEnum(dict["type"], LOOP_TYPES)
        if (type.invalid) return Result(true, null)
        val dur = decodeMs(dict["duration"]); if (dur.invalid) return Result(true, null)
        val eas = decodeEnum(dict["easing"], EASING)
        if (eas.invalid) return Result(true, null)
        return Result(false, mapOf("type" to type.value, "duration" to dur.value, "easing" to eas.value))
    }

    private fun decodeStagger(raw: Any?): Result {
        if (raw == null) return Result(false, null)
        val dict = raw as? Map<String, Any?> ?: return Result(true, null)
        var enabled: Boolean? = null
        // A non-Boolean enabled value makes the whole stagger section invalid.
        dict["enabled"]?.let { r -> enabled = (r as? Boolean) ?: return Result(true, null) }
        val delay = decodeMs(dict["delayBetween"]); if (delay.invalid) return Result(true, null)
        return Result(false, mapOf("enabled" to enabled, "delayBetween" to delay.value))
    }

    private fun decodeEnum(raw: Any?, valid: Set<String>): EnumResult {
        if (raw == null) return EnumResult(false, null)
        val s = raw as? String ?: return EnumResult(true, null)
        // Matching is exact and case-sensitive, so "Fade-In" is invalid.
        if (s !in valid) return EnumResult(true, null)
        return EnumResult(false, s)
    }

    private fun decodeMs(raw: Any?): NumResult {
        if (raw == null) return NumResult(false, null)
        if (raw is Boolean) return NumResult(true, null)
        // Any Number is widened to Double, so 300 becomes 300.0. Zero is allowed and there is no
        // upper bound, but negative, NaN and infinite values are rejected.
        val d = (raw as? Number)?.toDouble() ?: return NumResult(true, null)
        if (d.isInfinite() || d.isNaN() || d < 0.0) return NumResult(true, null)
        return NumResult(false, d)
    }
}
