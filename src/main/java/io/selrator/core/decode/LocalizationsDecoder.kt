/*
 * Checks every locale map entry by entry and copies the strings into fresh maps, so later changes
 * to the input don't reach the result.
 */
package io.selrator.core.decode

/**
 * Normalises localised string maps. A locale block that isn't an object,
 * or a non-string value in any locale, discards the whole top-level
 * localisations field (rather than partial-coercing).
 */
object LocalizationsDecoder {

  fun parseLocalizations(input: Any?): JsonObject? {
    if (input !is Map<*, *>) return null
    val out = mutableMapOf<String, Any?>()
    @Suppress("UNCHECKED_CAST")
    for (locale in (input as Map<String, Any?>).keys) {
      val localeRaw = input[locale]
      // A single bad locale returns null at once, and the entries already copied are dropped.
      if (localeRaw !is Map<*, *>) return null
      val normalised = mutableMapOf<String, Any?>()
      @Suppress("UNCHECKED_CAST")
      for (key in (localeRaw as Map<String, Any?>).keys) {
        val v = localeRaw[key]
        if (v !is String) return null
        normalised[key] = v
      }
      out[locale] = normalised
    }
    // An empty input map gives an empty map, not null.
    return out
  }
}
