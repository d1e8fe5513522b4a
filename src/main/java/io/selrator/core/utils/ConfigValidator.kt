/*
 * Walks a paywall configuration's component tree and reports, mostly through Android logs,
 * anything that may affect rendering. validate logs the theme, then visits components depth-first,
 * collecting warnings about CSS variables left in color fields and about unrecognised alignment
 * values, and returns them in a ValidationResult. preResolveColors and logComponentTree are
 * separate entry points: the first only logs whether a theme exists and returns the configuration
 * unchanged, and the second prints an indented outline of the tree. The object holds no state, so
 * each call builds its own warning and error lists and its calls can happen in any order.
 */
package io.selrator.core.utils

import android.util.Log
import io.selrator.core.models.Appearance
import io.selrator.core.models.BorderSide
import io.selrator.core.models.Layout
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.Shadow
import io.selrator.core.models.Size
import io.selrator.core.models.SizeValue

/**
 * Validates paywall configurations and logs details about properties
 * that may affect rendering.
 *
 * Key responsibilities:
 * - Detect unresolved CSS variables in component colors
 * - Validate layout container fields (direction, gap, alignment)
 * - Log sizing properties
 * - Log warnings for any unresolved or missing values
 */
internal object ConfigValidator {

    /**
     * Every log line from this object, including the warnings summary from validate, is written
     * under this tag.
     */
    private const val TAG = "ConfigValidator"

    /**
     * Result of configuration validation
     */
    data class ValidationResult(
        val isValid: Boolean,
        val warnings: List<String>,
        val errors: List<String>,
    )

    /**
     * Validates a PaywallConfiguration and logs detailed information about
     * missing or invalid properties that may affect rendering.
     */
    fun validate(config: PaywallConfiguration): ValidationResult {
        /**
         * These two lists are passed by reference into the recursive walk, so every component in
         * the tree appends to the same pair.
         */
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()

        // Check theme availability
        val theme = config.theme
        /**
         * An empty theme map counts as missing here, while preResolveColors checks only for null
         * and treats an empty map as present.
         */
        if (theme.isNullOrEmpty()) {
            warnings.add("No theme provided - CSS variables will use fallback colors")
        } else {
            Log.d(TAG, "Theme found with ${theme.size} color mappings")
            logThemeColors(theme)
        }

        // Validate each component
        config.components.forEach { component ->
            validateComponent(component, warnings, errors)
        }

        // Log summary
        if (warnings.isNotEmpty()) {
            // The summary runs only after the whole tree has been walked, so it counts warnings
            // from every nesting level.
            Log.w(TAG, "Validation warnings: ${warnings.size}")
            warnings.forEach { Log.w(TAG, "  - $it") }
        }
        if (errors.isNotEmpty()) {
            Log.e(TAG, "Validation errors: ${errors.size}")
            errors.forEach { Log.e(TAG, "  - $it") }
        }

        /**
         * isValid depends only on errors, so a configuration that has warnings alone is still
         * reported as valid.
         */
        return ValidationResult(
            isValid = errors.isEmpty(),
            warnings = warnings,
            errors = errors,
        )
    }

    /**
     * Logs theme color values for debugging
     */
    private fun logThemeColors(theme: Map<String, Any?>) {
        Log.d(TAG, "Theme colors:")
        // Entries are printed as stored, so a null value appears as the text "null".
        theme.forEach { (key, value) ->
            Log.d(TAG, "  $key: $value")
        }
    }

    /**
     * Validates a single component and its children
     */
    private fun validateComponent(
        component: PaywallComponent,
        warnings: MutableList<String>,
        errors: MutableList<String>,
    ) {
        // The id is used only to label messages and is not checked for uniqueness.
        val componentId = component.id

        // Check for unresolved CSS variables in appearance
        component.appearance.let { appearance ->
            checkColorField(appearance.backgroundColor, "backgroundColor", componentId, warnings)
            checkColorField(appearance.borderColor, "borderColor", componentId, warnings)
            // Safe calls pass null when there is no shadow or border, and checkColorField returns
            // at once on null, so absent parts add nothing.
            checkColorField(appearance.shadow?.color, "shadow.color", componentId, warnings)
            checkColorField(appearance.borderBottom?.color, "borderBottom.color", componentId, warnings)
            checkColorField(appearance.borderTop?.color, "borderTop.color", componentId, warnings)
        }

        // Validate layout container fields
        if (component.layout.direction != null) {
            // Only components whose layout sets a direction are treated as containers and checked.
            // The same rule decides whether logComponentTree prints layout details.
            validateLayoutContainerFields(component.layout, componentId, warnings)
        }

        // Check sizing (width/height)
        validateSize(component.size, componentId, warnings)

        // Recursively validate children
        component.children?.forEach { child ->
            validateComponent(child, warnings, errors)
        }
    }

    /**
     * Checks if a color field contains unresolved CSS variables
     */
    private fun checkColorField(
        colorValue: String?,
        fieldName: String,
        componentId: String,
        warnings: MutableList<String>,
    ) {
        if (colorValue == null) return

        // Any value containing "var(--" is flagged, whatever function wraps it.
        if (colorValue.contains("var(--")) {
            // Extract the variable name for better error messages
            val varName = extractCssVariable(colorValue)
            warnings.add(
                "Component '$componentId': $fieldName contains unresolved CSS variable '$varName'"
            )
        }

        // Check for suspicious patterns that might indicate resolution failure
        if (colorValue.contains("hsl(var(--")) {
            // A value such as "hsl(var(--primary))" also contains "var(--", so it gets two
            // warnings, both naming primary.
            val varName = extractCssVariable(colorValue)
            warnings.add(
                "Component '$componentId': $fieldName has HSL with CSS variable '$varName' - should be pre-resolved"
            )
        }
    }

    /**
     * Extracts the CSS variable name from a value like "var(--primary)"
     */
    private fun extractCssVariable(colorValue: String): String {
        // The group captures letters, digits and hyphens after "var(--", so "var(--gray-500)"
        // yields "gray-500". A name with none of them gives no match and falls back to "unknown".
        val match = Regex("var\\(--([a-zA-Z0-9-]+)").find(colorValue)
        return match?.groupValues?.get(1) ?: "unknown"
    }

    /**
     * Validates layout container fields that are critical for rendering
     */
    private fun validateLayoutContainerFields(
        layout: Layout,
        componentId: String,
        warnings: MutableList<String>,
    ) {
        // Unset layout fields are printed as "null" so every field shows up in the debug output.
        Log.d(
            TAG,
            "Layout container fields for '$componentId': " +
            "type=${layout.type}, " +
            "direction=${layout.direction}, " +
            "gap=${layout.gap}, " +
            "hAlign=${layout.horizontalAlignment}, " +
            "vAlign=${layout.verticalAlignment}, " +
            "dist=${layout.distribution}"
        )

        // Check if gap is specified for column/row layouts
        val effectiveType = layout.type ?: "column"
        // A missing type is treated as column, so the missing-gap note appears for column layouts
        // and untyped layouts. The note is only a debug log and is never added to the warnings.
        if (layout.gap == null && effectiveType != "absolute" && effectiveType != "layered") {
            Log.d(TAG, "Component '$componentId': No gap specified in layout, using default 0")
        }

        // Check valid alignment values
        val validAlignments = setOf("start", "center", "end", null)
        val validDistributions = setOf("start", "center", "end", "space-between", "space-around", "space-evenly", null)

        // A value passes if it is in either set. The distribution set already holds every
        // alignment, so "space-between" passes, "stretch" adds a warning, and null passes because
        // both sets include it.
        if (layout.horizontalAlignment !in validAlignments && layout.horizontalAlignment !in validDistributions) {
            warnings.add(
                "Component '$componentId': Unknown horizontalAlignment '${layout.horizontalAlignment}'"
            )
        }

        if (layout.verticalAlignment !in validAlignments && layout.verticalAlignment !in validDistributions) {
            warnings.add(
                "Component '$componentId': Unknown verticalAlignment '${layout.verticalAlignment}'"
            )
        }
    }

    /**
     * Logs size configuration
     */
    private fun validateSize(
        size: Size,
        componentId: String,
        warnings: MutableList<String>,
    ) {
        // The when has no else branch because it covers both SizeValue cases, and each dimension
        // becomes a label such as "text:" or "number:" followed by its value.
        val widthStr = when (val w = size.width) {
            is SizeValue.Text -> "text:${w.value}"
            is SizeValue.Number -> "number:${w.value}"
        }
        val heightStr = when (val h = size.height) {
            is SizeValue.Text -> "text:${h.value}"
            is SizeValue.Number -> "number:${h.value}"
        }
        // Sizes are only logged here at debug level, so nothing in this function changes the
        // result of validate.
        Log.d(TAG, "Size for '$componentId': width=$widthStr, height=$heightStr")
    }

    /**
     * Logs whether a theme is available for color resolution.
     *
     * The actual CSS variable resolution is handled by the compose module;
     * this function only logs what's available for debugging purposes.
     *
     * @param config The paywall configuration
     * @return The same configuration
     */
    fun preResolveColors(config: PaywallConfiguration): PaywallConfiguration {
        val theme = config.theme

        if (theme != null) {
            // This function only logs and always returns the same configuration instance it was
            // given.
            Log.d(TAG, "Theme available with ${theme.size} colors - resolution handled by compose module")
        } else {
            Log.w(TAG, "No theme available - colors will use fallback values")
        }

        // Return the config as-is
        return config
    }

    /**
     * Logs the component tree structure for debugging
     */
    fun logComponentTree(components: List<PaywallComponent>, indent: Int = 0) {
        // Each nesting level adds two spaces, because the recursive call below passes indent plus
        // one.
        val prefix = "  ".repeat(indent)
        components.forEach { component ->
            val typeInfo = if (component.componentLevel == "composite") {
                "${component.type} [composite]"
            } else {
                component.type
            }
            val layoutInfo = if (component.layout.direction != null) {
                " layout=${component.layout.type}(direction=${component.layout.direction}, gap=${component.layout.gap})"
            } else {
                ""
            }
            val sizeInfo = formatSize(component.size)
            // A line looks like "- <id>: <type> layout=<type>(direction=…, gap=…) size=(w x h)",
            // and the layout part appears only when a direction is set.
            Log.d(TAG, "$prefix- ${component.id}: $typeInfo$layoutInfo size=$sizeInfo")

            component.children?.let { children ->
                logComponentTree(children, indent + 1)
            }
        }
    }

    /**
     * Formats a Size object for logging
     */
    private fun formatSize(size: Size): String {
        // Unlike validateSize, Number values get a "px" suffix and Text values are printed as they
        // are, giving output such as "(<text> x <n>px)".
        val w = when (val width = size.width) {
            is SizeValue.Text -> width.value
            is SizeValue.Number -> "${width.value}px"
        }
        val h = when (val height = size.height) {
            is SizeValue.Text -> height.value
            is SizeValue.Number -> "${height.value}px"
        }
        return "($w x $h)"
    }
}
