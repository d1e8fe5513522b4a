/*
 * Substitutes placeholders in paywall text and component JSON from one merged variable map, which
 * comes from static config, params and a runtime map. The companion factories build that runtime
 * map from offerings, products, device data, user identity and subscription state, then construct
 * the resolver. resolveConfiguration walks every component and resolveComponent recurses into
 * children. resolveAny sends each string leaf through resolve, which handles xflow tags first and
 * then {{...}} placeholders. Certain text properties are then also passed through
 * LocalizationResolver. The resolver holds no mutable state after construction, so one instance
 * can resolve many strings.
 */
package io.selrator.core

import android.util.Log
import io.selrator.core.models.AppStoreIntegration
import io.selrator.core.models.OfferDisplayMode
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallComponent
import io.selrator.core.models.PaywallConfiguration
import io.selrator.core.models.TrialEligibility
import io.selrator.managers.DeviceInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves template variables in paywall configuration text at render time.
 *
 * Placeholders use the syntax {{variable.name}}, optionally followed by a filter
 * chain: {{variable.name | filter | filter2:p1:p2}}. Text containing {% ... %}
 * tags is run through the xflow tag processor first.
 *
 * The variable map is built from the static config variables (also exposed under
 * the `variables` namespace), then params, then runtime variables; later sources
 * win on conflicts.
 */
class VariableResolver(
    configVariables: Map<String, String>? = null,
    private val runtimeVariables: Map<String, Any> = emptyMap(),
    private val params: Map<String, Any> = emptyMap(),
    private val localizationResolver: LocalizationResolver? = null,
    private val variableLocalizations: Map<String, Map<String, String>>? = null,
    private val currentLocale: String? = null
) {
    /** Merged variable map (config, `variables` namespace, params, runtime). */
    private val allVariables: Map<String, Any> = buildVariableMap(configVariables)

    /**
     * Read-only view of the merged map built once at construction.
     */
    val variables: Map<String, Any>
        get() = allVariables

    /**
     * Merge order sets precedence, because with Map plus the right side wins on equal keys. For
     * example, config a="1", params a=2 and runtime a=3 resolves {{a}} to "3".
     */
    private fun buildVariableMap(configVars: Map<String, String>?): Map<String, Any> {
        // Widens the values from String to Any so the map can be joined with the params and
        // runtime maps.
        val configMap: Map<String, Any> = configVars?.mapValues { it.value as Any } ?: emptyMap()

        // Config variables are also reachable through the `variables` namespace
        val withVariablesNamespace = if (configVars != null)
            // A config key literally named "variables" is replaced here by the whole config map,
            // since the right operand wins.
            configMap + mapOf("variables" to configVars)
        else
            configMap

        // Runtime values override params, which override static config
        return withVariablesNamespace + params + runtimeVariables
    }

    /**
     * Fully resolve variable references in a text string.
     *
     * Replaces xflow constructs first, then {{variable}} placeholders,
     * then looks up names in the resolved context map — literal substitution,
     * NEVER expression execution.
     */
    fun resolve(text: String?): String {
        // A null input returns "" and an empty input is returned as is, so callers always get a
        // non-null String.
        if (text.isNullOrEmpty()) return text ?: ""

        var result: String = text
        // Starts from the constructor's merged map, and only the tag step below can swap it for
        // another context.
        var resolveVars: Map<String, Any?> = allVariables

        // xflow tags may also augment the variable context
        if (result.contains("{%")) {
            // The tag processor returns both the rewritten text and a variable map. Placeholders
            // are then resolved against that returned map rather than allVariables.
            val xFlowResult = processXFlowTags(result, allVariables)
            result = xFlowResult.text
            resolveVars = xFlowResult.variables
        }

        // Resolve {{path}} and {{path | filter | filter2:p1:p2}} against the
        // (possibly tag-augmented) context. Filters get the native typed value;
        // a placeholder whose value is missing is left untouched.
        result = Regex("\\{\\{\\s*([\\w.]+)(?:\\s*\\|\\s*(.+?))?\\s*\\}\\}").replace(result) { matchResult ->
            val varName = matchResult.groupValues[1].trim()
            // groupValues yields "" for an optional group that did not match. An empty chain
            // therefore means no filter, and the lookup goes through resolveVariablePath, where
            // localizations apply and a missing value becomes "".
            val filterChain = matchResult.groupValues[2].trim()
            if (filterChain.isEmpty()) {
                resolveVariablePath(varName, resolveVars)
            } else {
                // Filters receive the native value, such as a number or a map, not its string
                // form. Only the final output of the chain is turned into a string.
                val raw = ValueUtils.getNestedValue(resolveVars, varName)
                if (raw == null) {
                    // With a filter chain, a missing variable keeps the original placeholder text,
                    // e.g. "{{x | upper}}" stays verbatim.
                    matchResult.value
                } else {
                    ValueUtils.stringifyForVariable(
                        XFlowFilters.applyFilterChain(raw, filterChain)
                    )
                }
            }
        }

        return result
    }

    /**
     * Resolves a dot-path variable key by walking nested maps.
     * Checks variable-level localizations for the current locale first, then the
     * exact key, then nested traversal of the dot-separated path.
     * Unresolved variables substitute an empty string and emit a warning.
     */
    private fun resolveVariablePath(path: String, vars: Map<String, Any?> = allVariables): String {
        // Check variable-level localization first (full locale, then language only)
        if (variableLocalizations != null && currentLocale != null) {
            // Localizations are keyed by the full placeholder path and then by locale, e.g.
            // "promo.title" to "de" to a string.
            val localeTranslations = variableLocalizations[path]
            if (localeTranslations != null) {
                // Tries the full tag first, then the language part alone. For "de-AT" or "de_AT"
                // it tries "de-AT" and then "de".
                val localizedValue = localeTranslations[currentLocale]
                    ?: localeTranslations[currentLocale.split("-", "_").firstOrNull() ?: ""]
                // A localized value short-circuits all map lookups, so it wins even over runtime
                // variables.
                if (localizedValue != null) {
                    return localizedValue
                }
            }
        }

        // Check flat map with exact key first
        vars[path]?.let { return ValueUtils.stringifyForVariable(it) }

        // Fall back to nested traversal of dot-notation path
        val parts = path.split(".")
        // null here means the walk has not started, so the first segment is read from the
        // top-level vars map.
        var current: Any? = null

        // Example with "variables.title": the flat lookup misses, so vars["variables"] gives the
        // config map and its "title" entry is returned.
        for (part in parts) {
            // Each later segment needs the previous value to be a Map. A scalar midway, or a
            // missing key, sets current to null.
            current = if (current == null) {
                vars[part]
            } else if (current is Map<*, *>) {
                current[part]
            } else {
                null
            }
            // Stops at the first gap, so a partial path never yields an intermediate map as its
            // result.
            if (current == null) break
        }

        // A value found this way may itself be a map. In that case it is stringified whole by
        // ValueUtils.
        if (current != null) return ValueUtils.stringifyForVariable(current)

        // Returning "" removes the placeholder from the rendered text, unlike the filtered branch
        // in resolve, which leaves it in place.
        Log.w("VariableResolver", "Variable not resolved: $path — substituting empty string")
        return ""
    }

    /**
     * Resolve all {{variable}} references in a component's properties.
     * Also resolves text properties through LocalizationResolver if available.
     */
    fun resolveComponent(component: PaywallComponent): PaywallComponent {
        // The property key is passed down so resolveAny can tell which strings are localizable
        // text fields.
        val resolvedProperties = component.properties.mapValues { (key, value) ->
            resolveAny(value, key, component.id)
        }

        // Recurses depth-first. A null children list stays null and is not turned into an empty
        // list.
        val resolvedChildren = component.children?.map { resolveComponent(it) }

        // Only properties and children are rebuilt. The selected and state-specific fields are
        // carried over unchanged, without resolving placeholders inside them.
        return component.copy(
            properties = resolvedProperties,
            children = resolvedChildren,
            selectedProperties = component.selectedProperties,
            selectedAppearance = component.selectedAppearance,
            selectedLayout = component.selectedLayout,
            selectedSize = component.selectedSize,
            activeAppearance = component.activeAppearance,
            completedAppearance = component.completedAppearance
        )
    }

    /**
     * Resolve variables and localizations in a JsonElement.
     */
    private fun resolveAny(value: JsonElement, parentKey: String?, componentId: String): JsonElement {
        // Rebuilds the JSON tree. Only string primitives change, while numbers, booleans and nulls
        // are returned as the same instances.
        return when (value) {
            is JsonPrimitive -> {
                if (value.isString) {
                    var resolved = resolve(value.content)

                    // Resolve through LocalizationResolver for known text properties
                    if (localizationResolver != null && parentKey != null && LOCALIZABLE_PROPERTIES.contains(parentKey)) {
                        // For the base locale the substituted text is used directly, and no
                        // localization lookup happens.
                        if (!localizationResolver.isBaseLocale) {
                            // Keys translations by component and property, e.g. "cta1.buttonText".
                            // The already-substituted text is passed along as the second argument.
                            val qualifiedKey = "$componentId.$parentKey"
                            resolved = localizationResolver.resolve(qualifiedKey, resolved)
                        }
                    }

                    JsonPrimitive(resolved)
                } else {
                    value
                }
            }
            is JsonObject -> {
                // Nested objects pass their own keys down, so a "title" inside a nested object is
                // also treated as localizable.
                JsonObject(value.mapValues { (key, v) ->
                    resolveAny(v, key, componentId)
                })
            }
            is JsonArray -> {
                // Array elements inherit the enclosing key. Every string in a "text" array is
                // therefore localized like a single "text" value.
                JsonArray(value.map { resolveAny(it, parentKey, componentId) })
            }
        }
    }

    /**
     * Resolve all variables in a PaywallConfiguration.
     */
    fun resolveConfiguration(config: PaywallConfiguration): PaywallConfiguration {
        // Only components are rewritten. Every other configuration field is copied unchanged.
        val resolvedComponents = config.components.map { resolveComponent(it) }
        return config.copy(components = resolvedComponents)
    }

    /**
     * Factory helpers that assemble the runtime map for each rendering context, plus the device
     * and user map builder they share.
     */
    companion object {
        /** Properties that should be resolved through LocalizationResolver for the current locale. */
        private val LOCALIZABLE_PROPERTIES = setOf(
            "text", "title", "subtitle", "label", "placeholder",
            "buttonText", "ctaText", "description",
            "content", "headerText", "footerText", "disclaimer"
        )

        /**
         * Build runtime variable map with device and user information.
         * Used by withDeviceInfo, withFullContext and withProducts.
         */
        internal fun buildDeviceVariables(deviceInfo: DeviceInfo): Map<String, Any> {
            // Flat dotted keys such as "device.osName" are added first. Nested mirror maps go
            // under "device" and "user" at the end.
            val vars = mutableMapOf<String, Any>()

            // Device hardware/OS -- prefixed keys
            vars["device.osName"] = deviceInfo.osName
            vars["device.osVersion"] = deviceInfo.osVersion
            vars["device.platform"] = deviceInfo.platform
            vars["device.deviceModel"] = deviceInfo.deviceModel
            vars["device.locale"] = deviceInfo.locale
            vars["device.timezone"] = deviceInfo.timezone
            // Screen dimensions are stored as their native type, so filters receive numbers rather
            // than strings.
            vars["device.screenWidth"] = deviceInfo.screenSize.width
            vars["device.screenHeight"] = deviceInfo.screenSize.height
            vars["device.interfaceStyle"] = deviceInfo.interfaceStyle

            // Optional device fields -- only set when non-null
            deviceInfo.batteryLevel?.let { vars["device.batteryLevel"] = it }
            // Note the renamed keys: isLowPowerMode is published as "device.isLowPowerModeEnabled"
            // and networkType as "device.radioType".
            deviceInfo.isLowPowerMode?.let { vars["device.isLowPowerModeEnabled"] = it }
            deviceInfo.networkType?.let { vars["device.radioType"] = it }
            deviceInfo.carrierName?.let { vars["device.carrierName"] = it }

            // Android-specific: app metadata from PackageManager
            SelraTor.getDependencyContainer()?.context?.let { context ->
                vars["device.bundleId"] = context.packageName
                // Any failure here is only logged. App version, install date and install age keys
                // are then absent, while bundleId is already set.
                try {
                    val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    // A null versionName falls back to the literal "unknown", so the key is always
                    // present when package info loads.
                    vars["device.appVersion"] = pInfo.versionName ?: "unknown"
                    // Install date as an ISO 8601 UTC string
                    val installTime = pInfo.firstInstallTime
                    // Formats in UTC with a literal Z, e.g. "2023-01-05T09:30:00Z". The US locale
                    // keeps the digits ASCII.
                    val df = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
                    df.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    vars["device.appInstallDate"] = df.format(java.util.Date(installTime))
                    // Whole days since install
                    val daysSince = (System.currentTimeMillis() - installTime) / (24.0 * 60 * 60 * 1000)
                    // Floored whole days. An install 36 hours ago gives 1.5, which becomes 1.
                    vars["device.daysSinceInstall"] = daysSince.toInt()
                    // Elapsed minutes since install
                    vars["device.minutesSinceInstall"] = ((System.currentTimeMillis() - installTime) / 60_000L).toInt()
                } catch (e: Exception) {
                    // Skipped when no dependency container or context is available, and then none
                    // of the app metadata keys exist.
                    android.util.Log.w("VariableResolver", "Failed to resolve package info", e)
                }
            }

            // User identity
            SelraTor.appUserId?.let { userId ->
                vars["appUserId"] = userId
                // The same id is exposed as both "appUserId" and "user.aliasId".
                vars["user.aliasId"] = userId
                // Mirror install date into user namespace
                vars["user.applicationInstalledAt"] = vars["device.appInstallDate"] ?: ""
                // Deterministic cohort bucket for this user
                vars["user.seed"] = Murmur.userSeedBucket(userId)
            }

            // Subscription status -- prefixed keys
            SelraTor.getDependencyContainer()?.customerManager?.currentCustomer?.let { customer ->
                val activeEntitlements = customer.entitlements
                    .filter { it.isActive }
                    .map { it.identifier }
                    .sorted()
                // Entitlement ids are sorted, so the first alphabetically is chosen. Active
                // ["pro","basic"] gives "basic", and none gives "".
                vars["user.subscription"] = activeEntitlements.firstOrNull() ?: ""
                vars["user.hasActiveSubscription"] = customer.hasActiveSubscription
                // Comma-joined with no spaces, e.g. "basic,pro", or "" when nothing is active.
                vars["user.activeEntitlements"] = activeEntitlements.joinToString(",")
            }

            // Nested `device` and `user` maps mirroring the prefixed keys
            val deviceMap = mutableMapOf<String, Any?>().apply {
                // Only the always-present device fields are mirrored. Battery, power mode, network
                // and carrier exist only as flat keys.
                put("osName", deviceInfo.osName)
                put("osVersion", deviceInfo.osVersion)
                put("platform", deviceInfo.platform)
                put("deviceModel", deviceInfo.deviceModel)
                put("locale", deviceInfo.locale)
                put("timezone", deviceInfo.timezone)
                put("interfaceStyle", deviceInfo.interfaceStyle)
                put("screenWidth", deviceInfo.screenSize.width)
                put("screenHeight", deviceInfo.screenSize.height)
            }
            // App metadata is copied only if the package lookup above succeeded, so these nested
            // keys can be missing.
            vars["device.appVersion"]?.let { deviceMap["appVersion"] = it }
            vars["device.bundleId"]?.let { deviceMap["bundleId"] = it }
            vars["device.appInstallDate"]?.let { deviceMap["appInstallDate"] = it }
            vars["device.daysSinceInstall"]?.let { deviceMap["daysSinceInstall"] = it }
            vars["device.minutesSinceInstall"]?.let { deviceMap["minutesSinceInstall"] = it }
            // The flat "device.x" keys also stay in the map. resolveVariablePath matches the exact
            // flat key before walking into this nested map.
            vars["device"] = deviceMap

            // The user map is built only from keys that were set above. With no user id and no
            // customer it is empty, but "user" is still present.
            val userMap = mutableMapOf<String, Any?>()
            vars["appUserId"]?.let { userMap["aliasId"] = it }
            vars["user.applicationInstalledAt"]?.let {
                userMap["applicationInstalledAt"] = it
            }
            vars["user.seed"]?.let { userMap["seed"] = it }
            vars["user.subscription"]?.let { userMap["subscription"] = it }
            vars["user.hasActiveSubscription"]?.let { userMap["hasActiveSubscription"] = it }
            vars["user.activeEntitlements"]?.let { userMap["activeEntitlements"] = it }
            vars["user"] = userMap

            // The result becomes runtimeVariables, so every key here overrides params and config
            // values with the same name.
            return vars
        }

        /**
         * Create a VariableResolver with offering variables.
         * Uses the default locale.
         */
        fun withOfferings(
            config: PaywallConfiguration,
            offerings: Map<String, String>,
            params: Map<String, Any> = emptyMap(),
        ): VariableResolver {
            // Offering strings become the runtime layer with no device data. The locale comes from
            // the JVM default in BCP 47 form, e.g. "en-US".
            return VariableResolver(
                configVariables = config.variables,
                runtimeVariables = offerings,  // runtime overrides static
                params = params,
                localizationResolver = LocalizationResolver.fromConfiguration(config),
                variableLocalizations = config.variableLocalizations,
                currentLocale = java.util.Locale.getDefault().toLanguageTag()
            )
        }

        /**
         * Create a VariableResolver from DeviceInfo only (no offerings).
         */
        fun withDeviceInfo(
            config: PaywallConfiguration,
            deviceInfo: DeviceInfo,
            params: Map<String, Any> = emptyMap(),
        ): VariableResolver {
            // The device locale drives variable-level localizations, not the JVM default.
            return VariableResolver(
                configVariables = config.variables,
                runtimeVariables = buildDeviceVariables(deviceInfo),
                params = params,
                localizationResolver = LocalizationResolver.fromConfiguration(config),
                variableLocalizations = config.variableLocalizations,
                currentLocale = deviceInfo.locale
            )
        }

        /**
         * Create a VariableResolver from localization only.
         */
        fun withLocalization(config: PaywallConfiguration, locale: String? = null): VariableResolver {
            // An explicit locale selects both the LocalizationResolver's locale and the locale
            // used for variable localizations.
            val locResolver = if (locale != null)
                LocalizationResolver.withLocale(config, locale)
            else
                LocalizationResolver.fromConfiguration(config)
            // No runtime variables or params are given, so only config variables and localizations
            // can fill placeholders.
            return VariableResolver(
                configVariables = config.variables,
                localizationResolver = locResolver,
                variableLocalizations = config.variableLocalizations,
                currentLocale = locale ?: java.util.Locale.getDefault().toLanguageTag()
            )
        }

        /**
         * Create a VariableResolver with full runtime context: offerings + device + user.
         * Offering variables override device variables on conflicts.
         */
        fun withFullContext(
            config: PaywallConfiguration,
            offerings: Map<String, String>,
            deviceInfo: DeviceInfo,
            params: Map<String, Any> = emptyMap(),
        ): VariableResolver {
            // Offerings are on the right side of the plus, so an offering key replaces a device or
            // user key with the same name.
            val runtimeVars = buildDeviceVariables(deviceInfo) + offerings
            return VariableResolver(
                configVariables = config.variables,
                runtimeVariables = runtimeVars,
                params = params,
                localizationResolver = LocalizationResolver.fromConfiguration(config),
                variableLocalizations = config.variableLocalizations,
                currentLocale = deviceInfo.locale
            )
        }

        /**
         * Build a VariableResolver with product variables from loaded packages,
         * plus the selected index and package count, and device variables when given.
         */
        fun withProducts(
            config: PaywallConfiguration,
            packages: List<io.selrator.core.models.Package>,
            selectedIndex: Int = 0,
            trialEligibility: Map<String, TrialEligibility>? = null,
            deviceInfo: DeviceInfo? = null,
            appStoreIntegration: AppStoreIntegration? = null,
            params: Map<String, Any> = emptyMap(),
        ): VariableResolver {
            // A missing integration falls back to AUTOMATIC for both intro-price and free-trial
            // display.
            val showIntroPrice = appStoreIntegration?.showIntroPrice ?: OfferDisplayMode.AUTOMATIC
            val showFreeTrial = appStoreIntegration?.showFreeTrial ?: OfferDisplayMode.AUTOMATIC

            val productProvider = ProductVariableProvider(
                packages, trialEligibility, showIntroPrice, showFreeTrial
            )

            // Each putAll overwrites earlier keys. Selected-product and convenience values
            // therefore win over per-index and all-product values.
            val productVariables = mutableMapOf<String, Any>()
            productVariables.putAll(productProvider.getVariablesForProduct(selectedIndex))
            productVariables.putAll(productProvider.getAllProductVariables())
            productVariables.putAll(productProvider.getSelectedProductVariables(selectedIndex))
            // Convenience namespaces
            productVariables.putAll(productProvider.getConvenienceVariables())
            // Index/count variables
            productVariables["products.selectedIndex"] = selectedIndex
            // Gives the package count as an Int. For an empty list it is 0.
            productVariables["packages.count"] = packages.size
            // Device variables are added last, so on any key clash they override product values.
            deviceInfo?.let { productVariables.putAll(buildDeviceVariables(it)) }

            // Without deviceInfo, the locale falls back to the JVM default, as in withOfferings.
            return VariableResolver(
                configVariables = config.variables,
                runtimeVariables = productVariables,
                params = params,
                localizationResolver = LocalizationResolver.fromConfiguration(config),
                variableLocalizations = config.variableLocalizations,
                currentLocale = deviceInfo?.locale ?: java.util.Locale.getDefault().toLanguageTag()
            )
        }

        /**
         * Convenience: build a VariableResolver from an Offering object
         * using the offering's packages.
         */
        fun withOffering(
            config: PaywallConfiguration,
            offering: Offering,
            selectedIndex: Int = 0,
            trialEligibility: Map<String, TrialEligibility>? = null,
            deviceInfo: DeviceInfo? = null,
            appStoreIntegration: AppStoreIntegration? = null,
            params: Map<String, Any> = emptyMap(),
        ): VariableResolver {
            // Delegates with the offering's package list, so selectedIndex refers to a position in
            // offering.packages.
            return withProducts(
                config = config,
                packages = offering.packages,
                selectedIndex = selectedIndex,
                trialEligibility = trialEligibility,
                deviceInfo = deviceInfo,
                appStoreIntegration = appStoreIntegration,
                params = params,
            )
        }
    }
}
