/*
 * Checks a mobile display config and rebuilds it with all four keys filled in, using defaults for
 * missing keys.
 */
package io.selrator.core.decode

object MobileDisplayDecoder {
  private val VALID_DISPLAY_STYLES = setOf(
    "full_screen", "sheet", "push_navigation", "no_transition", "side_drawer", "overlay_popup",
  )

  fun parseMobileDisplay(input: Any?): JsonObject? {
    val obj = input as? Map<*, *> ?: return null
    // An unknown style string rejects the whole config rather than falling back to full_screen.
    val displayStyle = when (val ds = obj["displayStyle"]) {
      null -> "full_screen"
      is String -> if (ds in VALID_DISPLAY_STYLES) ds else return null
      else -> return null
    }
    // A null from the helper means the value was present but not a boolean, and that rejects the
    // whole config.
    val allowScrolling = decodeBoolOrDefault(obj["allowScrolling"], true) ?: return null
    val gameControllerEnabled = decodeBoolOrDefault(obj["gameControllerEnabled"], false) ?: return null
    val interceptBackButton = decodeBoolOrDefault(obj["interceptBackButton"], false) ?: return null
    // Input keys other than these four are dropped, so {"displayStyle":"sheet"} gives sheet, true,
    // false, false.
    return mapOf(
      "displayStyle" to displayStyle,
      "allowScrolling" to allowScrolling,
      "gameControllerEnabled" to gameControllerEnabled,
      "interceptBackButton" to interceptBackButton,
    )
  }

  private fun decodeBoolOrDefault(raw: Any?, default: Boolean): Boolean? {
    if (raw == null) return default
    return if (raw is Boolean) raw else null
  }
}
