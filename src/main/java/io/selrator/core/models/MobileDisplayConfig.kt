/*
 * Holds mobile display settings with defaults (full-screen, scrolling, restricted access,
 * safe-area insets); sheet, popup and drawer configs stay null unless given.
 */
package io.selrator.core.models

data class MobileDisplayConfig(
  val displayStyle: String = "full_screen",
  val allowScrolling: Boolean = true,
  val gameControllerEnabled: Boolean = false,
  val controllerMapping: Map<String, String>? = null,
  val interceptBackButton: Boolean = false,
  val accessControl: String = "restricted",
  val safeAreaInsets: Boolean = true,
  val sheetConfig: SheetConfig? = null,
  val popupConfig: PopupConfig? = null,
  val drawerConfig: DrawerConfig? = null
)
