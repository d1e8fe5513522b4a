/*
 * Wraps a paywall configuration around a raw key/value map and decodes typed views of it on
 * demand, without throwing. The secondary constructor builds that map from typed arguments. Every
 * getter reads the map again on each access, so nothing decoded is cached. Scalars fall back to
 * defaults, string maps are rebuilt leniently, and nested objects and lists are either returned as
 * stored or round-tripped through Gson. Two sidecar properties, rendererJson and overrides, live
 * outside the map. copy carries them over, while equality and hashing depend on the map alone.
 */
package io.selrator.core.models

/**
 * A complete paywall configuration with components and theme.
 *
 * Backed by the raw JSON-style dictionary (`Map<String, Any?>`); typed
 * fields are decoded leniently from it on access.
 */
class PaywallConfiguration(
    val dict: Map<String, Any?>,
) {
    /**
     * Required fields are always stored. Optional ones are stored only when non-null, so their
     * getters read an absent key back as null. baseLocale defaults to "en" and is therefore stored
     * unless null is passed explicitly.
     */
    constructor(
        id: String,
        identifier: String,
        name: String,
        components: List<PaywallComponent>,
        version: Int,
        theme: Map<String, Any?>? = null,
        variables: Map<String, String>? = null,
        localizations: Map<String, Map<String, String>>? = null,
        variableLocalizations: Map<String, Map<String, String>>? = null,
        mobileDisplay: MobileDisplayConfig? = null,
        baseLocale: String? = "en",
        wallNatWebConfig: WallNatWebConfig? = null,
        wallComponentRenderConfig: WallComponentRenderConfig? = null,
        legalUrls: LegalUrls? = null,
        platformRenderConfig: PlatformRenderConfig? = null,
        appStoreIntegration: AppStoreIntegration? = null,
        oauthProviders: OAuthProviderConfigs? = null,
        packages: List<PackageInfo>? = null,
        rendererJson: String? = null,
        overrides: PaywallOverrides? = null,
    ) : this(buildMap {
        put("id", id)
        put("identifier", identifier)
        put("name", name)
        put("components", components)
        put("version", version)
        if (theme != null) put("theme", theme)
        if (variables != null) put("variables", variables)
        if (localizations != null) put("localizations", localizations)
        if (variableLocalizations != null) put("variableLocalizations", variableLocalizations)
        if (mobileDisplay != null) put("mobileDisplay", mobileDisplay)
        if (baseLocale != null) put("baseLocale", baseLocale)
        if (wallNatWebConfig != null) put("wallNatWebConfig", wallNatWebConfig)
        if (wallComponentRenderConfig != null) put("wallComponentRenderConfig", wallComponentRenderConfig)
        if (legalUrls != null) put("legalUrls", legalUrls)
        if (platformRenderConfig != null) put("platformRenderConfig", platformRenderConfig)
        if (appStoreIntegration != null) put("appStoreIntegration", appStoreIntegration)
        if (oauthProviders != null) put("oauthProviders", oauthProviders)
        if (packages != null) put("packages", packages)
        // Stored under the reserved key so that the rendererJson property initializer picks it up
        // when the primary constructor runs.
        if (rendererJson != null) put(RENDERER_JSON_KEY, rendererJson)
    }) {
        this.overrides = overrides
    }

    /**
     * Native-renderer JSON, initialised from `__bd_rendererJson` in [dict].
     * Excluded from [toString] output, dropped by [hashCode], and not
     * compared in [equals] — it's sidecar metadata, not a config field.
     */
    var rendererJson: String? = dict[RENDERER_JSON_KEY] as? String

    /** Sidecar overrides; like [rendererJson], not part of [equals] or [hashCode]. */
    var overrides: PaywallOverrides? = null

    /**
     * A missing or wrongly typed value yields "" or 0 instead of an exception. version accepts any
     * Number, so 3L or 3.0 reads as 3, and 2.9 truncates to 2.
     */
    val id: String get() = (dict["id"] as? String) ?: ""
    val identifier: String get() = (dict["identifier"] as? String) ?: ""
    val name: String get() = (dict["name"] as? String) ?: ""
    val version: Int get() = ((dict["version"] as? Number)?.toInt()) ?: 0
    val baseLocale: String? get() = dict["baseLocale"] as? String

    /** Theme stored as a raw map. */
    val theme: Map<String, Any?>?
        @Suppress("UNCHECKED_CAST")
        get() = dict["theme"] as? Map<String, Any?>

    /**
     * A non-map value gives null, while a map with no usable entries gives an empty map. A new map
     * is built on every read.
     */
    val variables: Map<String, String>? get() = coerceStringMap(dict["variables"])
    val localizations: Map<String, Map<String, String>>? get() = coerceLocalizationsMap(dict["localizations"])
    val variableLocalizations: Map<String, Map<String, String>>? get() = coerceLocalizationsMap(dict["variableLocalizations"])

    /**
     * Never null: a missing or non-list value decodes to an empty list.
     */
    val components: List<PaywallComponent>
        get() = decodeComponentList(dict["components"])

    val packages: List<PackageInfo>?
        get() = decodePackageList(dict["packages"])

    /**
     * Each access runs decodeNested. An instance already of the target type is returned as is, a
     * raw map is converted through Gson, and a failed conversion reads as null.
     */
    val mobileDisplay: MobileDisplayConfig? get() = decodeNested(dict["mobileDisplay"], MobileDisplayConfig::class.java)
    val wallNatWebConfig: WallNatWebConfig? get() = decodeNested(dict["wallNatWebConfig"], WallNatWebConfig::class.java)
    val wallComponentRenderConfig: WallComponentRenderConfig? get() = decodeNested(dict["wallComponentRenderConfig"], WallComponentRenderConfig::class.java)
    val legalUrls: LegalUrls? get() = decodeNested(dict["legalUrls"], LegalUrls::class.java)
    val platformRenderConfig: PlatformRenderConfig? get() = decodeNested(dict["platformRenderConfig"], PlatformRenderConfig::class.java)
    val appStoreIntegration: AppStoreIntegration? get() = decodeNested(dict["appStoreIntegration"], AppStoreIntegration::class.java)
    val oauthProviders: OAuthProviderConfigs? get() = decodeNested(dict["oauthProviders"], OAuthProviderConfigs::class.java)

    /**
     * A null argument means keep the current value, so copy can replace fields but cannot clear
     * them. The receiver is left unchanged.
     */
    fun copy(
        components: List<PaywallComponent>? = null,
        rendererJson: String? = null,
        appStoreIntegration: AppStoreIntegration? = null,
        packages: List<PackageInfo>? = null,
        overrides: PaywallOverrides? = null,
    ): PaywallConfiguration {
        // toMutableMap gives the copy its own top-level map, but nested values are the same object
        // references as in the original.
        val newDict = dict.toMutableMap()
        if (components != null) {
            newDict["components"] = components
        }
        if (appStoreIntegration != null) {
            newDict["appStoreIntegration"] = appStoreIntegration
        }
        if (packages != null) {
            newDict["packages"] = packages
        }
        // The primary constructor sets rendererJson from the copied map first. The next line then
        // replaces that value.
        val newConfig = PaywallConfiguration(newDict)
        // With no argument, the current in-memory value is kept, even if it was assigned after
        // construction and never written to the map.
        newConfig.rendererJson = rendererJson ?: this.rendererJson
        newConfig.overrides = overrides ?: this.overrides
        return newConfig
    }

    /**
     * Equality compares the maps directly. A component stored as a typed object therefore does not
     * equal the same component stored as a raw map.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaywallConfiguration) return false
        // Compare the canonical fields only — rendererJson + overrides are sidecar metadata.
        return dict == other.dict
    }

    /**
     * Derived from the map alone, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = dict.hashCode()

    /**
     * Building this string decodes the whole component list just to count it.
     */
    override fun toString(): String = "PaywallConfiguration(id=$id, components=${components.size})"

    companion object {
        const val RENDERER_JSON_KEY = "__bd_rendererJson"

        /**
         * Coerce a raw value into `String?`, accepting `String`,
         * `Number`, and `Boolean`. Returns null for any other type.
         */
        private fun coerceToString(value: Any?): String? = when (value) {
            is String -> value
            is Boolean -> if (value) "true" else "false"
            is Number -> value.toString()
            else -> null
        }

        /**
         * Coerce a raw map into a string map, dropping non-string keys
         * and values that can't be coerced to a string.
         */
        private fun coerceStringMap(value: Any?): Map<String, String>? {
            // Example: {"a": 1, "b": null, 2: "x", "c": true} becomes {"a": "1", "c": "true"}. The
            // null value and the non-string key are dropped.
            if (value !is Map<*, *>) return null
            val result = mutableMapOf<String, String>()
            for ((k, v) in value) {
                val key = k as? String ?: continue
                val coerced = coerceToString(v) ?: continue
                result[key] = coerced
            }
            return result
        }

        /**
         * Applies the same per-entry rules one level deeper. Example: {"en": {"k": "v", "n": 2},
         * "fr": "x"} becomes {"en": {"k": "v", "n": "2"}}.
         */
        private fun coerceLocalizationsMap(value: Any?): Map<String, Map<String, String>>? {
            if (value !is Map<*, *>) return null
            val result = mutableMapOf<String, Map<String, String>>()
            for ((localeKey, innerVal) in value) {
                val locale = localeKey as? String ?: continue
                // A locale whose value is not a map is skipped. A locale map with no usable
                // entries is still kept, as an empty map.
                if (innerVal !is Map<*, *>) continue
                val inner = mutableMapOf<String, String>()
                for ((k, v) in innerVal) {
                    val key = k as? String ?: continue
                    val coerced = coerceToString(v) ?: continue
                    inner[key] = coerced
                }
                result[locale] = inner
            }
            return result
        }
    }

    private fun <T> decodeNested(value: Any?, type: Class<T>): T? {
        if (value == null) return null
        // The fast path covers values stored by the typed constructor or by copy, and it avoids a
        // Gson round trip.
        if (type.isInstance(value)) {
            @Suppress("UNCHECKED_CAST")
            return value as T
        }
        // Converts the raw value to a JSON tree and then binds that tree to the target class.
        val gson = LazyGson.instance
        return try {
            val json = gson.toJsonTree(value)
            gson.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    private fun decodeComponentList(value: Any?): List<PaywallComponent> {
        if (value !is List<*>) return emptyList()
        // Only the first element is checked. When it is already typed, only typed elements are
        // returned.
        if (value.firstOrNull() is PaywallComponent) {
            @Suppress("UNCHECKED_CAST")
            return value.filterIsInstance<PaywallComponent>()
        }
        val gson = LazyGson.instance
        // Nulls and items that fail to decode are dropped, so the result can be shorter than the
        // input list.
        return value.mapNotNull { item ->
            if (item == null) return@mapNotNull null
            try {
                val json = gson.toJsonTree(item)
                gson.fromJson(json, PaywallComponent::class.java)
            } catch (e: Exception) { null }
        }
    }

    private fun decodePackageList(value: Any?): List<PackageInfo>? {
        // Unlike components, a missing or non-list value gives null here, not an empty list.
        if (value == null) return null
        if (value !is List<*>) return null
        // This mirrors the component fast path: only the first element decides whether the list is
        // treated as already typed.
        if (value.firstOrNull() is PackageInfo) {
            @Suppress("UNCHECKED_CAST")
            return value.filterIsInstance<PackageInfo>()
        }
        val gson = LazyGson.instance
        // As with components, items that are null or fail to decode are skipped individually
        // rather than failing the whole list.
        return value.mapNotNull { item ->
            if (item == null) return@mapNotNull null
            try {
                val json = gson.toJsonTree(item)
                gson.fromJson(json, PackageInfo::class.java)
            } catch (e: Exception) { null }
        }
    }
}
