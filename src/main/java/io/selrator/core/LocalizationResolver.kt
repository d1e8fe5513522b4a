/*
 * Picks translated text for paywall components and falls back to the base-locale text already
 * stored in each component. Factory methods build a resolver from a configuration and set
 * `selectedLocale`, either from the effective locale or from a given tag. `resolveConfiguration`
 * walks every component tree through `resolveComponent`, which builds `{componentId}.{property}`
 * keys and passes them to `resolve`. `resolve` and `resolveVariable` return defaults at once for
 * the base locale; otherwise they find the best-matching translation map with `findLocaleKey`. The
 * only mutable state is `selectedLocale`, read on every lookup, so a locale change affects later
 * calls only.
 */
package io.selrator.core

import android.util.Log
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves localization keys to localized text for paywall components.
 *
 * Component properties carry text in the base locale, and a separate
 * `localizations` dictionary holds translations. This resolver maps component IDs + property names
 * to localization keys, then looks up the localized string.
 *
 * Localization key format: `{componentId}.{propertyName}` (e.g., "headline_172.text")
 */
class LocalizationResolver(
    private val localizations: Map<String, Map<String, String>>?,
    val baseLocale: String = "en"
) {
    companion object {
        /** Properties that should be localized. */
        private val LOCALIZABLE_PROPERTIES = setOf(
            "text", "title", "subtitle", "label", "placeholder",
            "buttonText", "ctaText", "description", "content",
            "headerText", "footerText", "disclaimer"
        )

        /** Get the effective locale to use for localization lookups. */
        private fun getEffectiveLocale(): String {
            // The elvis shows this call may return null; the device fallback then gives a
            // hyphenated BCP 47 tag such as "en-US", which `findLocaleKey` can still match to an
            // underscore key.
            return SelraTorConfig.getEffectiveLocale(null)
                // Fall back to device locale
                ?: java.util.Locale.getDefault().toLanguageTag()
        }

        /**
         * Create a LocalizationResolver using the effective locale.
         */
        fun fromConfiguration(config: PaywallConfiguration): LocalizationResolver {
            // The constructor already sets `selectedLocale` from the effective locale, so this
            // `setLocale` call writes the same source again; `withLocale` is the variant that
            // overrides it.
            return LocalizationResolver(config.localizations, config.baseLocale ?: "en").apply {
                setLocale(getEffectiveLocale())
            }
        }

        /**
         * Create a LocalizationResolver for a specific locale.
         */
        fun withLocale(config: PaywallConfiguration, locale: String): LocalizationResolver {
            return LocalizationResolver(config.localizations, config.baseLocale ?: "en").apply {
                setLocale(locale)
            }
        }
    }

    /** Current locale for lookups. Can be changed at runtime. */
    var selectedLocale: String = getEffectiveLocale()
        /**
         * Initialized at construction, so a resolver is usable without calling `setLocale`.
         */
        private set

    /**
     * Set the locale for lookups.
     * Call this to switch to a different locale.
     */
    fun setLocale(locale: String) {
        selectedLocale = locale
    }

    /**
     * Find a key in localizations that matches the given locale.
     * Tries exact match first, then case-insensitive match.
     * Also handles separator variants (e.g., "pt-BR" vs "pt_BR").
     */
    internal fun findLocaleKey(locale: String): String? {
        // With no translations or an empty tag there is nothing to match, and callers fall back to
        // their default text.
        if (localizations.isNullOrEmpty() || locale.isEmpty()) return null

        // Try exact match first
        if (localizations.containsKey(locale)) {
            return locale
        }

        val availableKeys = localizations.keys

        // Try case-insensitive match
        val caseInsensitiveMatch = availableKeys.find {
            // `find` returns the first match in the map's iteration order, so with keys "EN" and
            // "en" the result depends on that order.
            it.lowercase() == locale.lowercase()
        }
        if (caseInsensitiveMatch != null) {
            return caseInsensitiveMatch
        }

        // Try with flipped separator (pt-BR <-> pt_BR)
        val flipped = if (locale.contains('-')) {
            locale.replace('-', '_')
        } else {
            locale.replace('_', '-')
        }
        // A tag without separators flips to itself, so this block is skipped.
        if (flipped != locale) {
            if (localizations.containsKey(flipped)) {
                return flipped
            }
            val flippedCaseInsensitive = availableKeys.find {
                it.lowercase() == flipped.lowercase()
            }
            if (flippedCaseInsensitive != null) {
                return flippedCaseInsensitive
            }
        }

        // Try language-only match (e.g., "en-US" -> "en")
        val separators = charArrayOf('-', '_')
        // For "en-US" this yields "en"; for a tag starting with a separator, such as "-US", it
        // yields "", and the language steps are skipped.
        val languageOnly = locale.split(*separators).firstOrNull() ?: ""
        if (languageOnly.isNotEmpty()) {
            val languageMatch = availableKeys.find {
                it.lowercase() == languageOnly.lowercase()
            }
            if (languageMatch != null) {
                return languageMatch
            }
            // Try finding any locale with this language
            val anyMatch = availableKeys.find { key ->
                val keyLanguage = key.split(*separators).firstOrNull() ?: ""
                keyLanguage.lowercase() == languageOnly.lowercase()
            }
            if (anyMatch != null) {
                return anyMatch
            }
        }

        return null
    }

    /**
     * Returns true if the selected locale is the base locale.
     */
    val isBaseLocale: Boolean
        get() = selectedLocale.lowercase() == baseLocale.lowercase()

    /**
     * All available locales from the localizations dictionary.
     */
    val availableLocales: Set<String>
        get() {
            // The set starts with the base locale even when no map exists for it; a key differing
            // only in case, such as "EN", is added as a separate entry.
            val locales = mutableSetOf(baseLocale)
            localizations?.keys?.let { locales.addAll(it) }
            return locales
        }

    /**
     * Resolve a localization key to the localized string for the current locale.
     * Returns the localized string, or the default value if not found.
     */
    fun resolve(key: String, defaultValue: String): String {
        // If using base locale, return the default value directly
        if (isBaseLocale) {
            return defaultValue
        }

        // Find matching locale key (handles case and separator variations)
        val matchedKey = findLocaleKey(selectedLocale)
        // The key is matched again on every call, so a change from `setLocale` takes effect
        // immediately.
        val localeMap = if (matchedKey != null) localizations?.get(matchedKey) else null

        // Try to find the localized string
        val localized = localeMap?.get(key)
        if (localized != null) {
            return localized
        }

        // Fall back to default value (already in base locale)
        android.util.Log.d("LocalizationResolver", "Translation not found for key '$key' in locale '$selectedLocale', using default")
        // Reached both when no locale key matches and when the matched map lacks the key.
        return defaultValue
    }

    /**
     * Resolve a variable by key (for {{variable}} interpolation).
     * Checks both the current locale and fallback to the variable key directly.
     */
    fun resolveVariable(variableKey: String, defaultValue: String): String {
        if (isBaseLocale) {
            return defaultValue
        }

        // Try locale-prefixed key first (e.g., "en.daysLeft")
        val prefixedKey = "$selectedLocale.$variableKey"

        // Find matching locale key (handles case and separator variations)
        val matchedKey = findLocaleKey(selectedLocale)
        val localeMap = if (matchedKey != null) localizations?.get(matchedKey) else null

        if (localeMap != null) {
            // Check prefixed key
            localeMap[prefixedKey]?.let { return it }
            // Check variable key directly
            localeMap[variableKey]?.let { return it }
        }

        // Unlike `resolve`, a miss here is not logged.
        return defaultValue
    }

    /**
     * Resolve all localizable properties in a component.
     * Uses the component ID to build the localization key.
     */
    fun resolveComponent(component: PaywallComponent): PaywallComponent {
        val resolvedProperties = component.properties.mapValues { (key, value) ->
            // Only resolve localizable properties that are strings
            if (key in LOCALIZABLE_PROPERTIES && value is JsonPrimitive && value.isString) {
                val originalValue = value.content
                // Component "headline_172" with property "text" gives key "headline_172.text"; a
                // component with an empty id gives just "text".
                val localizationKey = if (component.id.isEmpty()) {
                    key
                } else {
                    "${component.id}.${key}"
                }
                JsonPrimitive(resolve(localizationKey, originalValue))
            } else {
                value
            }
        }

        // A new component is returned and children are resolved recursively, so a null children
        // list stays null.
        return component.copy(
            properties = resolvedProperties,
            children = component.children?.map { resolveComponent(it) }
        )
    }

    /**
     * Resolve all components in a paywall configuration.
     */
    fun resolveConfiguration(config: PaywallConfiguration): PaywallConfiguration {
        return config.copy(
            components = config.components.map { resolveComponent(it) }
        )
    }
}
