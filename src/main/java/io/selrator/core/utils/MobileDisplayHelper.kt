/*
 * Turns a display-style JSON object into a MobileDisplayConfig and applies it to an activity:
 * window background, dimming and transitions, back-press handling, WebView scroll settings,
 * overlay layout parameters and game-controller key handling. Callers parse once with
 * parseFromJson (or read just the style with extractDisplayStyle), then pass the same config to
 * the apply and query methods, which share no state of their own. A null config consistently means
 * full-screen behaviour with nothing blocked. shouldPreventDismissal is the single rule reused by
 * the overlay backdrop flag and the controller dismiss button, so changing it changes both.
 */
package io.selrator.core.utils

import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import io.selrator.core.SelraTor
import io.selrator.core.models.DrawerConfig
import io.selrator.core.models.MobileDisplayConfig
import io.selrator.core.models.PopupConfig
import io.selrator.core.models.SheetConfig
import org.json.JSONObject

/**
 * Shared utility for applying the displayStyle modes.
 *
 * - full_screen: default behavior
 * - no_transition: no enter/exit animation
 * - sheet: transparent overlay anchored to the bottom
 * - overlay_popup: centered overlay
 * - side_drawer: sliding drawer with dim scrim
 * - push_navigation: horizontal slide transitions
 */
object MobileDisplayHelper {

    private const val TAG = "MobileDisplayHelper"

    /**
     * Parse a MobileDisplayConfig from a JSONObject child object.
     * Returns null if the JSON object is null.
     */
    fun parseFromJson(json: JSONObject?): MobileDisplayConfig? {
        // A null object yields null, but an empty object yields a full config of defaults:
        // full_screen, scrolling allowed, controller off, accessControl "restricted" and safe-area
        // insets on.
        if (json == null) return null

        val displayStyle = json.optString("displayStyle", "full_screen")
        val allowScrolling = json.optBoolean("allowScrolling", true)
        val gameControllerEnabled = json.optBoolean("gameControllerEnabled", false)

        val mappingObj = json.optJSONObject("controllerMapping")
        val controllerMapping = mappingObj?.let { obj ->
            val map = mutableMapOf<String, String>()
            // Every value is read with optString, so a numeric mapping such as 19 is stored as the
            // string "19" and parsed later by parseKeyCode.
            obj.keys().forEach { key -> map[key] = obj.optString(key) }
            map
        }

        val interceptBackButton = json.optBoolean("interceptBackButton", false)
        // The "restricted" default matters: a parsed config without this key blocks back presses
        // and dismissal in setupBackPressHandler and shouldPreventDismissal.
        val accessControl = json.optString("accessControl", "restricted")
        val safeAreaInsets = json.optBoolean("safeAreaInsets", true)

        val sheetObj = json.optJSONObject("sheetConfig")
        // has() separates an absent key (null, so getContentLayoutParams applies its own default)
        // from a present one; a present but non-numeric value becomes 0 through optInt.
        val sheetConfig = sheetObj?.let {
            SheetConfig(
                heightPercent = if (it.has("heightPercent")) it.optInt("heightPercent") else null,
                cornerRadius = if (it.has("cornerRadius")) it.optInt("cornerRadius") else null
            )
        }

        val popupObj = json.optJSONObject("popupConfig")
        val popupConfig = popupObj?.let {
            PopupConfig(
                widthPercent = if (it.has("widthPercent")) it.optInt("widthPercent") else null,
                heightPercent = if (it.has("heightPercent")) it.optInt("heightPercent") else null,
                cornerRadius = if (it.has("cornerRadius")) it.optInt("cornerRadius") else null
            )
        }

        val drawerObj = json.optJSONObject("drawerConfig")
        val drawerConfig = drawerObj?.let {
            DrawerConfig(
                widthPercent = if (it.has("widthPercent")) it.optInt("widthPercent") else null,
                cornerRadius = if (it.has("cornerRadius")) it.optInt("cornerRadius") else null
            )
        }

        return MobileDisplayConfig(
            displayStyle = displayStyle,
            allowScrolling = allowScrolling,
            gameControllerEnabled = gameControllerEnabled,
            controllerMapping = controllerMapping,
            interceptBackButton = interceptBackButton,
            accessControl = accessControl,
            safeAreaInsets = safeAreaInsets,
            sheetConfig = sheetConfig,
            popupConfig = popupConfig,
            drawerConfig = drawerConfig
        )
    }

    /**
     * Returns true if the displayStyle requires a translucent-compatible theme.
     */
    fun needsTranslucentTheme(displayStyle: String?): Boolean {
        // Only the three styles that leave part of the screen uncovered need a see-through window;
        // full_screen, push_navigation, no_transition, unknown styles and null all return false.
        return when (displayStyle) {
            "sheet", "overlay_popup", "side_drawer" -> true
            else -> false
        }
    }

    /**
     * Extract displayStyle from a config JSON string.
     *
     * Test-only override: a pending display style override in [SelraTor] is
     * consumed (one-shot) and returned before the JSON is looked at.
     */
    fun extractDisplayStyle(configJson: String?): String? {
        // Check test override first — consume it so it only applies once
        val override = SelraTor.consumeDisplayStyleOverrideForTest()
        // The override is consumed before the JSON is checked, so it wins even when configJson is
        // null.
        if (override != null) return override

        if (configJson == null) return null
        // A plain regex instead of full JSON parsing: the first "displayStyle" key whose value is
        // a quoted string is returned, wherever it is nested. For {"displayStyle": "sheet"} the
        // result is "sheet"; a non-string value or a missing key gives null.
        val pattern = Regex("""\"displayStyle\"\s*:\s*\"([^\"]+)\"""")
        return pattern.find(configJson)?.groupValues?.getOrNull(1)
    }

    /**
     * Apply window background and transitions based on the display style.
     */
    fun applyDisplayStyle(activity: ComponentActivity, config: MobileDisplayConfig?, enableLogging: Boolean = false) {
        // A null config or style takes the full_screen path, which matches no branch below and
        // changes nothing.
        val style = config?.displayStyle ?: "full_screen"
        if (enableLogging) Log.d(TAG, "Applying displayStyle: $style")

        when (style) {
            "sheet" -> {
                // Transparent window background and status bar for the bottom overlay
                activity.window.setBackgroundDrawableResource(android.R.color.transparent)
                // statusBarColor exists only from API 21, so older devices keep their status bar
                // colour and get only the transparent background.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    activity.window.statusBarColor = android.graphics.Color.TRANSPARENT
                }
            }
            "overlay_popup" -> {
                // Centered popup with clean transparent background
                activity.window.setBackgroundDrawableResource(android.R.color.transparent)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    activity.window.statusBarColor = android.graphics.Color.TRANSPARENT
                }
            }
            "side_drawer" -> {
                // Drawer with dim scrim
                activity.window.setBackgroundDrawableResource(android.R.color.transparent)
                // FLAG_DIM_BEHIND darkens whatever lies behind the window; dimAmount 0.4 gives the
                // scrim its strength.
                activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                val lp = activity.window.attributes
                lp.dimAmount = 0.4f
                // The attributes object must be assigned back to the window, because changing the
                // copied fields alone does not reach the window manager.
                activity.window.attributes = lp
                // The drawer slides in from the left, and exit animation 0 means the window
                // underneath does not animate.
                activity.overridePendingTransition(
                    android.R.anim.slide_in_left,
                    0
                )
            }
            "push_navigation" -> {
                activity.overridePendingTransition(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
            }
            "no_transition" -> {
                activity.overridePendingTransition(0, 0)
            }
            // full_screen is the default — no custom styling needed
        }
    }

    /**
     * Set up back-button interception based on MobileDisplayConfig.
     */
    fun setupBackPressHandler(
        activity: ComponentActivity,
        config: MobileDisplayConfig?,
        enableLogging: Boolean = false,
        onAllowedBack: () -> Unit
    ) {
        // Both flags are read once, when the callback is registered, so later changes to config
        // are not seen by it.
        val preventBack = config?.interceptBackButton ?: false
        val preventBecausePersistent = config?.accessControl == "restricted"

        // The callback is always enabled, so it always consumes the back press; when back is
        // blocked nothing runs and the activity stays open. Passing the activity as lifecycle
        // owner removes the callback when the activity is destroyed.
        activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back is allowed only when interception is off and accessControl is not
                // "restricted". A null config allows it, because null is never equal to
                // "restricted".
                if (!preventBack && !preventBecausePersistent) {
                    onAllowedBack()
                } else if (enableLogging) {
                    Log.d(TAG, "Back press intercepted (interceptBackButton=$preventBack, accessControl=${config?.accessControl})")
                }
            }
        })
    }

    /**
     * Disable scrolling on a WebView if config.allowScrolling is false.
     */
    fun applyScrollSettings(webView: WebView, config: MobileDisplayConfig?) {
        // Hides the scrollbars and the overscroll effect and keeps the page at its origin; with
        // allowScrolling true or a null config the WebView is left as it was.
        if (config != null && !config.allowScrolling) {
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.setOnScrollChangeListener { view, _, _, _, _ -> view.scrollTo(0, 0) }
        }
    }

    /**
     * Whether the activity should use custom enter/exit animations.
     */
    fun shouldAnimate(config: MobileDisplayConfig?): Boolean {
        // no_transition = false, everything else = true
        return config?.displayStyle != "no_transition"
    }

    /**
     * Whether the presentation should prevent dismissal on background tap / swipe.
     */
    fun shouldPreventDismissal(config: MobileDisplayConfig?): Boolean {
        // Same rules as setupBackPressHandler: a null config gives false, and a parsed config
        // lacking accessControl gives true through its "restricted" default.
        val preventBecausePersistent = config?.accessControl == "restricted"
        val preventBecauseBackIntercepted = config?.interceptBackButton ?: false
        return preventBecausePersistent || preventBecauseBackIntercepted
    }

    // ── Content Overlay Helpers ─────────────────────────────────────────

    /**
     * Parameters for positioning a content view as an overlay on the activity window.
     */
    data class ContentLayoutParams(
        val width: Int,
        val height: Int,
        val gravity: Int,
        val marginBottomFraction: Float = 0f,
        val widthFraction: Float? = null,
        val backgroundColor: Int = 0,
        val cornerRadiusDp: Float = 0f,
        val showBackdrop: Boolean = false,
        val dismissOnBackdropTap: Boolean = false
    )

    /**
     * Calculate layout parameters for the content container view based on displayStyle.
     * Styles without an overlay get full-size params without backdrop.
     */
    fun getContentLayoutParams(config: MobileDisplayConfig?): ContentLayoutParams {
        /**
         * A null config returns full-size params early; after this line config is known to be
         * non-null, which the branches below rely on.
         */
        val style = config?.displayStyle ?: return ContentLayoutParams(
            width = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            height = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            gravity = 0
        )
        return when (style) {
            "sheet" -> {
                // Example: no sheetConfig gives heightPercent 70 and radius 16, so
                // marginBottomFraction is 0.7 and cornerRadiusDp is 16.0.
                val heightPct = config.sheetConfig?.heightPercent ?: 70
                val cornerRadius = config.sheetConfig?.cornerRadius ?: 16
                ContentLayoutParams(
                    width = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    gravity = android.view.Gravity.BOTTOM,
                    marginBottomFraction = heightPct / 100f,
                    cornerRadiusDp = cornerRadius.toFloat(),
                    showBackdrop = true,
                    dismissOnBackdropTap = !shouldPreventDismissal(config)
                )
            }
            "overlay_popup" -> {
                // Example: widthPercent 90 with nothing else gives widthFraction 0.9,
                // marginBottomFraction 0.7 from the default height, and radius 16.
                val widthPct = config.popupConfig?.widthPercent ?: 80
                val heightPct = config.popupConfig?.heightPercent ?: 70
                val cornerRadius = config.popupConfig?.cornerRadius ?: 16
                ContentLayoutParams(
                    width = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    gravity = android.view.Gravity.CENTER,
                    marginBottomFraction = heightPct / 100f,
                    widthFraction = widthPct / 100f,
                    backgroundColor = 0,
                    cornerRadiusDp = cornerRadius.toFloat(),
                    showBackdrop = true,
                    dismissOnBackdropTap = !shouldPreventDismissal(config)
                )
            }
            "side_drawer" -> {
                // With widthPercent 60 the width is MATCH_PARENT and widthFraction is 0.6; without
                // it the width is the fixed 300 and widthFraction stays null.
                val widthPct = config.drawerConfig?.widthPercent
                val drawerWidth = widthPct?.let {
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                } ?: 300 // fixed width when no percentage is configured
                // Unlike sheet and popup, the drawer defaults to square corners.
                val cornerRadius = config.drawerConfig?.cornerRadius ?: 0
                ContentLayoutParams(
                    width = drawerWidth,
                    height = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    gravity = android.view.Gravity.START,
                    widthFraction = widthPct?.let { it / 100f },
                    cornerRadiusDp = cornerRadius.toFloat(),
                    showBackdrop = true,
                    dismissOnBackdropTap = !shouldPreventDismissal(config)
                )
            }
            else -> ContentLayoutParams(
                width = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                height = android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                gravity = 0
            ) // full_screen / push_navigation / no_transition — edge-to-edge
        }
    }

    // ── Controller Mapping ──────────────────────────────────────────────

    /** Resolve controller key codes, falling back to defaults for unmapped buttons */
    private fun resolveControllerMapping(config: MobileDisplayConfig?): Map<String, Int> {
        // These four keys are the only buttons handled; extra keys in controllerMapping are
        // ignored, because the result maps over these defaults.
        val defaults = mapOf(
            "upButton" to KeyEvent.KEYCODE_DPAD_UP,
            "downButton" to KeyEvent.KEYCODE_DPAD_DOWN,
            "selectButton" to KeyEvent.KEYCODE_BUTTON_A,
            "dismissButton" to KeyEvent.KEYCODE_BUTTON_B
        )

        val custom = config?.controllerMapping ?: emptyMap()

        // Each button keeps its own default when its custom value is missing or is not recognised,
        // e.g. {"selectButton": "button_x"} gives KEYCODE_BUTTON_X for select and the defaults for
        // the other three.
        return defaults.mapValues { (key, defaultCode) ->
            custom[key]?.let { parseKeyCode(it, defaultCode) } ?: defaultCode
        }
    }

    /** Parse a key code string — accepts integer or common KeyEvent name */
    private fun parseKeyCode(value: String, default: Int): Int {
        // Try integer first (raw Android key code)
        value.toIntOrNull()?.let { return it }

        // Try common KeyEvent names
        return when (value.uppercase()) {
            "DPAD_UP" -> KeyEvent.KEYCODE_DPAD_UP
            "BUTTON_L1" -> KeyEvent.KEYCODE_BUTTON_L1
            "BUTTON_R1" -> KeyEvent.KEYCODE_BUTTON_R1
            "DPAD_DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "BUTTON_A" -> KeyEvent.KEYCODE_BUTTON_A
            "BUTTON_B" -> KeyEvent.KEYCODE_BUTTON_B
            "BUTTON_X" -> KeyEvent.KEYCODE_BUTTON_X
            "BUTTON_Y" -> KeyEvent.KEYCODE_BUTTON_Y
            "BUTTON_START" -> KeyEvent.KEYCODE_BUTTON_START
            else -> default
        }
    }

    /**
     * Handle a key event for controller navigation.
     *
     * - WebView: pass `webView` — up/down scroll the page via JavaScript.
     * - Classic View tree: pass `scrollView` — up/down scroll the view natively.
     *   The webView takes precedence when both are given.
     *
     * Controller buttons are opt-in via config.gameControllerEnabled. When false
     * or null, this returns false immediately without touching the views.
     *
     * Returns true if the event was consumed (up, down, select or dismiss).
     * Returns false when controller input is disabled, the key action isn't DOWN,
     * or the key isn't a mapped button.
     *
     * onSelect/onDismiss are optional callbacks. Dismissal is blocked when
     * shouldPreventDismissal(config) is true; the key is still consumed.
     *
     * Controller mapping: reads `config.controllerMapping` to override default
     * Android KEYCODE numbers. Keys are "upButton", "downButton", "selectButton",
     * "dismissButton". Values are Int strings ("19") or Android KEYCODE names
     * ("DPAD_UP", "BUTTON_A", etc.). Missing or unknown values fall back to defaults.
     */
    fun handleGameControllerKeyEvent(
        event: KeyEvent,
        config: MobileDisplayConfig?,
        enableLogging: Boolean = false,
        webView: WebView? = null,
        scrollView: android.view.View? = null,
        onSelect: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ): Boolean {
        // Opt-in gate: when disabled, regular key events pass through to the default dispatch.
        if (config?.gameControllerEnabled != true) return false

        // Only handle key-down events
        if (event.action != KeyEvent.ACTION_DOWN) return false

        // The mapping is rebuilt on every key event from the current config.
        val mapping = resolveControllerMapping(config)

        // Up and down share this helper. A given WebView receives a JavaScript scroll, and the
        // native scrollView is used only when webView is null; with neither, nothing scrolls, but
        // the key still counts as consumed.
        fun scrollContent(dy: Int) {
            if (enableLogging) Log.d(TAG, "🎮 Controller: ${if (dy < 0) "UP (scroll up)" else "DOWN (scroll down)"}")
            if (webView != null) {
                webView.evaluateJavascript("window.scrollBy(0, $dy);", null)
            } else {
                scrollView?.scrollBy(0, dy)
            }
        }

        // Branches are tried in order, so if two buttons map to the same key code the earlier one
        // wins: up, then down, then select, then dismiss.
        return when (event.keyCode) {
            mapping["upButton"] -> {
                // 150 is the step per key-down; holding the button sends repeated ACTION_DOWN
                // events, so the content keeps scrolling in 150 steps.
                scrollContent(-150)
                true
            }
            mapping["downButton"] -> {
                scrollContent(150)
                true
            }
            mapping["selectButton"] -> {
                if (enableLogging) Log.d(TAG, "🎮 Controller: SELECT (confirm)")
                // The key is consumed even when no onSelect callback is given.
                onSelect?.invoke()
                true
            }
            mapping["dismissButton"] -> {
                if (enableLogging) Log.d(TAG, "🎮 Controller: DISMISS")
                // Dismissal follows shouldPreventDismissal, so the dismiss button obeys the same
                // accessControl and interceptBackButton rules as the back button and the backdrop
                // tap.
                if (!shouldPreventDismissal(config)) {
                    onDismiss?.invoke()
                } else if (enableLogging) {
                    Log.d(TAG, "🎮 Dismiss blocked by accessControl/interceptBackButton")
                }
                true
            }
            else -> false
        }
    }
}
