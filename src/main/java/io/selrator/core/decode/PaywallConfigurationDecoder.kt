/*
 * Validates a paywall document and rebuilds it as a plain map tree, stopping at the first bad
 * field. The input is either JSON text or a tree already shaped as nulls, booleans, Longs,
 * Doubles, strings, lists and maps. JSON text is first converted into that shape. The root map's
 * fields are then checked in a fixed order. Simple fields are type-checked inline, while
 * components, theme, packages and the other nested sections go to their own decoders, and a null
 * from any of them rejects the whole document. The errors list gets one entry right before each
 * early return, so a failed result carries exactly one error with a JSONPath-style location.
 */
package io.selrator.core.decode

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Top-level paywall configuration decoder.
 *
 * Accepts paywall JSON either as a `String` or as an already-JSON-normalized object
 * tree (`null`/`Boolean`/`Long`/`Double`/`String`/`List<Any?>`/`Map<String, Any?>`).
 * Validates the required `id` field and each `components[]` entry by delegating to
 * [ComponentDecoder] with `$.components[N]` pathing.
 *
 * Return contract: on the first failure the result carries a null `configuration`
 * together with a [PaywallDecodeError] describing the offending path.
 */
object PaywallConfigurationDecoder {

    /**
     * Checks run in a fixed order (id, name, version, defaultLocale, variables,
     * variableLocalizations, root, components, theme and so on down to metadata), and the first
     * failure returns. So a document with both a bad version and a bad theme reports only
     * `$.version`, and reordering the blocks below changes which error callers see.
     */
    fun parsePaywallConfiguration(input: Any): PaywallDecodeResult {
        // Shared by every early return; each failing branch adds exactly one error and returns at
        // once, so the list never holds more than one entry.
        val errors = mutableListOf<PaywallDecodeError>()
        val warnings = mutableListOf<PaywallDecodeError>()

        val parsed = when (input) {
            is String -> try {
                // Only string input is parsed here; any other value is used as-is, so a caller
                // passing a map must already have normalized it, with numbers as Long or Double
                // and keys as strings.
                jsonElementToAny(Json.parseToJsonElement(input))
            } catch (e: Exception) {
                // Any exception from the parser becomes a parse_error at the root path "$",
                // carrying the parser's message; no partial tree is kept.
                errors.add(PaywallDecodeError("$", "parse_error", "JSON parse failed: ${e.message}"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            else -> input
        }

        // A top-level array or scalar, or a caller value that is not a map, fails here with
        // type_mismatch at "$".
        if (parsed !is Map<*, *>) {
            errors.add(PaywallDecodeError("$", "type_mismatch", "Expected object at root"))
            return PaywallDecodeResult(null, errors, warnings)
        }
        // Unchecked cast: keys of caller-supplied maps are not verified to be strings. Lookups
        // below only read string keys, and the nested loops skip non-string keys with continue.
        val obj = parsed as Map<String, Any?>

        // Required: id, a non-empty string.
        val id = obj["id"] as? String
        // A missing id, a non-string id (the safe cast yields null) and an empty string all fail
        // with missing_required at "$.id".
        if (id.isNullOrEmpty()) {
            errors.add(PaywallDecodeError("$.id", "missing_required", "Paywall id is required"))
            return PaywallDecodeResult(null, errors, warnings)
        }

        // Optional primitives.
        var name: String? = null
        // For every optional field, an absent key and a key holding JSON null are treated the
        // same, because `?.let` skips both and the variable stays null.
        obj["name"]?.let { nameRaw ->
            if (nameRaw !is String) {
                errors.add(PaywallDecodeError("$.name", "type_mismatch", "Paywall name must be a string"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            name = nameRaw
        }

        var version: Double? = null
        obj["version"]?.let { versionRaw ->
            // Booleans are rejected explicitly before the numeric check.
            if (versionRaw is Boolean) {
                errors.add(PaywallDecodeError("$.version", "type_mismatch", "Paywall version must be a finite number"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            if (versionRaw !is Number) {
                errors.add(PaywallDecodeError("$.version", "type_mismatch", "Paywall version must be a finite number"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            // Non-finite values are rejected explicitly.
            val d = versionRaw.toDouble()
            // JSON text cannot produce these values, so this branch only fires for caller-supplied
            // trees holding values such as Double.NaN or Double.POSITIVE_INFINITY.
            if (d.isInfinite() || d.isNaN()) {
                errors.add(PaywallDecodeError("$.version", "type_mismatch", "Paywall version must be a finite number"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            version = d
        }

        var defaultLocale: String? = null
        obj["defaultLocale"]?.let { dlRaw ->
            if (dlRaw !is String) {
                errors.add(PaywallDecodeError("$.defaultLocale", "type_mismatch", "defaultLocale must be a string"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            defaultLocale = dlRaw
        }

        var variables: Map<String, Any?>? = null
        // Every value must be a string: {"price": "9.99"} is accepted, while {"price": 9.99} fails
        // at "$.variables.price". An empty object yields an empty map, not null.
        obj["variables"]?.let { varsRaw ->
            if (varsRaw !is Map<*, *>) {
                errors.add(PaywallDecodeError("$.variables", "type_mismatch", "variables must be an object of string values"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            val out = mutableMapOf<String, Any?>()
            for ((k, v) in varsRaw) {
                // Non-string keys can only come from caller-supplied maps; they are dropped
                // silently rather than reported.
                val key = k as? String ?: continue
                if (v !is String) {
                    errors.add(PaywallDecodeError("$.variables.$key", "type_mismatch", "variable value must be a string"))
                    return PaywallDecodeResult(null, errors, warnings)
                }
                out[key] = v
            }
            variables = out
        }

        var variableLocalizations: Map<String, Any?>? = null
        // The expected shape is variable name → locale → string, for example {"greeting": {"en":
        // "Hi", "fr": "Salut"}}. Both levels are rebuilt into fresh maps.
        obj["variableLocalizations"]?.let { vlRaw ->
            if (vlRaw !is Map<*, *>) {
                errors.add(PaywallDecodeError("$.variableLocalizations", "type_mismatch", "variableLocalizations must be an object"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            val out = mutableMapOf<String, Any?>()
            for ((vk, vv) in vlRaw) {
                val varName = vk as? String ?: continue
                if (vv !is Map<*, *>) {
                    errors.add(PaywallDecodeError("$.variableLocalizations.$varName", "type_mismatch", "locale map must be an object"))
                    return PaywallDecodeResult(null, errors, warnings)
                }
                val innerOut = mutableMapOf<String, Any?>()
                for ((lk, lv) in vv) {
                    val locale = lk as? String ?: continue
                    if (lv !is String) {
                        // The error path names both levels, for example
                        // "$.variableLocalizations.greeting.fr" when that value is a number.
                        errors.add(PaywallDecodeError("$.variableLocalizations.$varName.$locale", "type_mismatch", "localized variable value must be a string"))
                        return PaywallDecodeResult(null, errors, warnings)
                    }
                    innerOut[locale] = lv
                }
                out[varName] = innerOut
            }
            variableLocalizations = out
        }

        // Optional root. When absent or null the root is null; when present but the
        // component decode fails the file is rejected. The root is never added to the
        // `components` array.
        var root: Map<String, Any?>? = null
        // Root must be decoded before the components check, because hasRootOrScreens below reads
        // the decoded root.
        obj["root"]?.let { rootRaw ->
            root = ComponentDecoder.parseComponent(rootRaw)
                ?: run {
                    errors.add(PaywallDecodeError("$.root", "decode_failed", "root component decode returned null"))
                    return PaywallDecodeResult(null, errors, warnings)
            }
        }

        val componentsRaw = obj["components"]
        // A configuration with a `root` or a `screens` entry may omit the top-level
        // `components` array; absent `components` is then treated as an empty list.
        val hasRootOrScreens = root != null || obj["screens"] != null
        // If components is absent and root or screens is present, the list is empty. If components
        // is a list, it is used whatever root and screens hold. If components is absent with
        // neither, or present but not a list (even next to a root), the result is missing_required
        // at "$.components". Screens counts here as soon as its raw value is non-null, even if it
        // is later rejected as not an array.
        val componentList: List<Any?> = when {
            componentsRaw == null && hasRootOrScreens -> emptyList()
            componentsRaw is List<*> -> componentsRaw
            else -> {
                errors.add(PaywallDecodeError("$.components", "missing_required", "Paywall components array is required"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        val components = mutableListOf<Any>()
        // Entries are decoded in order and the index goes into the error path, so a failure on the
        // third entry reports "$.components[2]".
        componentList.forEachIndexed { index, child ->
            val result = ComponentDecoder.parseComponent(child) ?: run {
                errors.add(PaywallDecodeError("$.components[$index]", "decode_failed", "Component decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            components.add(result)
        }

        // Optional theme.
        var theme: Map<String, Any?>? = null
        // Theme, mobileDisplay, localizations, packages, screenLayout, appStoreIntegration and
        // metadata all follow this pattern. The sub-decoder's null return is the only failure
        // signal, so the error carries just the section path and not the sub-decoder's own reason.
        obj["theme"]?.let { themeRaw ->
            theme = ThemeDecoder.parseTheme(themeRaw) ?: run {
                errors.add(PaywallDecodeError("$.theme", "decode_failed", "Theme decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional mobileDisplay.
        var mobileDisplay: Map<String, Any?>? = null
        obj["mobileDisplay"]?.let { mobileDisplayRaw ->
            mobileDisplay = MobileDisplayDecoder.parseMobileDisplay(mobileDisplayRaw) ?: run {
                errors.add(PaywallDecodeError("$.mobileDisplay", "decode_failed", "MobileDisplay decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional localizations.
        var localizations: Map<String, Any?>? = null
        obj["localizations"]?.let { locRaw ->
            localizations = LocalizationsDecoder.parseLocalizations(locRaw) ?: run {
                errors.add(PaywallDecodeError("$.localizations", "decode_failed", "Localizations decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional packages.
        var packages: List<Any?>? = null
        obj["packages"]?.let { pkgRaw ->
            packages = PackagesDecoder.parsePackages(pkgRaw) ?: run {
                errors.add(PaywallDecodeError("$.packages", "decode_failed", "Packages decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional screenLayout.
        var screenLayout: Map<String, Any?>? = null
        obj["screenLayout"]?.let { raw ->
            screenLayout = ScreenLayoutDecoder.parseScreenLayout(raw) ?: run {
                errors.add(PaywallDecodeError("$.screenLayout", "decode_failed", "ScreenLayout decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional appStoreIntegration.
        var appStoreIntegration: Map<String, Any?>? = null
        obj["appStoreIntegration"]?.let { raw ->
            appStoreIntegration = AppStoreIntegrationDecoder.parseAppStoreIntegration(raw) ?: run {
                errors.add(PaywallDecodeError("$.appStoreIntegration", "decode_failed", "AppStoreIntegration decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional screens. Each screen carries an id, an optional name, and a
        // components[] subtree.
        var screens: List<Any?>? = null
        // Each screen is checked in order: object shape, non-empty id, optional string name, then
        // a required components list. Unlike the top-level array, a screen's components can never
        // be omitted.
        obj["screens"]?.let { screensRaw ->
            if (screensRaw !is List<*>) {
                errors.add(PaywallDecodeError("$.screens", "type_mismatch", "screens must be an array"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            val out = mutableListOf<Any?>()
            for ((index, screen) in screensRaw.withIndex()) {
                if (screen !is Map<*, *>) {
                    errors.add(PaywallDecodeError("$.screens[$index]", "type_mismatch", "screen must be an object"))
                    return PaywallDecodeResult(null, errors, warnings)
                }
                val s = screen as Map<String, Any?>
                val sid = s["id"] as? String
                if (sid.isNullOrEmpty()) {
                    errors.add(PaywallDecodeError("$.screens[$index].id", "missing_required", "screen id is required"))
                    return PaywallDecodeResult(null, errors, warnings)
                }
                var screenName: String? = null
                s["name"]?.let { nmRaw ->
                    if (nmRaw !is String) {
                        errors.add(PaywallDecodeError("$.screens[$index].name", "type_mismatch", "screen name must be a string"))
                        return PaywallDecodeResult(null, errors, warnings)
                    }
                    screenName = nmRaw
                }
                // A components value that is not a list is reported as missing_required, the same
                // as an absent one, because the safe cast turns both into null.
                val compArr = s["components"] as? List<*>
                if (compArr == null) {
                    errors.add(PaywallDecodeError("$.screens[$index].components", "missing_required", "screen components array is required"))
                    return PaywallDecodeResult(null, errors, warnings)
                }
                val screenComps = mutableListOf<Any?>()
                for ((j, child) in compArr.withIndex()) {
                    val parsed = ComponentDecoder.parseComponent(child) ?: run {
                        errors.add(PaywallDecodeError("$.screens[$index].components[$j]", "decode_failed", "screen component decode returned null"))
                        return PaywallDecodeResult(null, errors, warnings)
                    }
                    screenComps.add(parsed)
                }
                // Rebuilt screens always carry exactly these three keys, with "name" null when the
                // input had none; any other keys on the screen are dropped.
                out.add(
                    mapOf(
                        "id" to sid,
                        "name" to screenName,
                        "components" to screenComps
                    )
                )
            }
            screens = out
        }

        // Optional routing_graph (snake_case wire key). Typed explicitly so the
        // null branch does not pin the variable's type to `Nothing?`.
        var routingGraph: Map<String, Any?>? = null
        // Read from the snake_case key but stored under "routingGraph" in the output map.
        obj["routing_graph"]?.let { rgRaw ->
            if (rgRaw !is Map<*, *>) {
                errors.add(PaywallDecodeError("$.routing_graph", "type_mismatch", "routing_graph must be an object"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            val rg = rgRaw as Map<String, Any?>
            val entry = rg["entry"] as? String
            if (entry.isNullOrEmpty()) {
                errors.add(PaywallDecodeError("$.routing_graph.entry", "missing_required", "routing_graph.entry is required"))
                return PaywallDecodeResult(null, errors, warnings)
            }
            // Connections is optional; when it is absent or null, the output still holds an empty
            // connections map, so readers of a present routingGraph can rely on it.
            val connections = mutableMapOf<String, Any?>()
            val connsRaw = rg["connections"]
            if (connsRaw != null) {
                if (connsRaw !is Map<*, *>) {
                    errors.add(PaywallDecodeError("$.routing_graph.connections", "type_mismatch", "routing_graph.connections must be an object"))
                    return PaywallDecodeResult(null, errors, warnings)
                }
                // The expected shape is source screen → event → target string, for example
                // {"paywall": {"close": "exit"}}. Each target is checked only for being a string.
                for ((fromScreenKey, innerRaw) in connsRaw) {
                    val fromScreen = fromScreenKey as? String ?: continue
                    if (innerRaw !is Map<*, *>) {
                        errors.add(PaywallDecodeError("$.routing_graph.connections.$fromScreen", "type_mismatch", "connection map must be an object"))
                        return PaywallDecodeResult(null, errors, warnings)
                    }
                    val innerOut = mutableMapOf<String, Any?>()
                    for ((eventKey, target) in innerRaw) {
                        val event = eventKey as? String ?: continue
                        if (target !is String) {
                            errors.add(PaywallDecodeError("$.routing_graph.connections.$fromScreen.$event", "type_mismatch", "connection target must be a string"))
                            return PaywallDecodeResult(null, errors, warnings)
                        }
                        innerOut[event] = target
                    }
                    connections[fromScreen] = innerOut
                }
            }
            // At this point the check above guarantees that entry is a non-empty string.
            routingGraph = mapOf(
                "entry" to entry,
                "connections" to connections
            )
        }

        // Optional fixedHeader / fixedFooter. Each is a single component decoded
        // through the standard component pipeline.
        var fixedHeader: Map<String, Any?>? = null
        // Header and footer are decoded apart from root and components and do not count toward
        // hasRootOrScreens, so a document with only a fixedHeader still needs a components array.
        obj["fixedHeader"]?.let { fhRaw ->
            fixedHeader = ComponentDecoder.parseComponent(fhRaw) ?: run {
                errors.add(PaywallDecodeError("$.fixedHeader", "decode_failed", "fixedHeader component decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }
        var fixedFooter: Map<String, Any?>? = null
        obj["fixedFooter"]?.let { ffRaw ->
            fixedFooter = ComponentDecoder.parseComponent(ffRaw) ?: run {
                errors.add(PaywallDecodeError("$.fixedFooter", "decode_failed", "fixedFooter component decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Optional metadata.
        var metadata: Map<String, Any?>? = null
        obj["metadata"]?.let { metadataRaw ->
            metadata = MetadataDecoder.parseMetadata(metadataRaw) ?: run {
                errors.add(PaywallDecodeError("$.metadata", "decode_failed", "Metadata decode returned null"))
                return PaywallDecodeResult(null, errors, warnings)
            }
        }

        // Every key is always present in the output, set to null for omitted optional sections.
        // "components" is always a list, empty when the input left it out.
        val config: Map<String, Any?> = mapOf(
            "id" to id,
            "name" to name,
            "version" to version,
            "defaultLocale" to defaultLocale,
            "variables" to variables,
            "variableLocalizations" to variableLocalizations,
            "screenLayout" to screenLayout,
            "appStoreIntegration" to appStoreIntegration,
            "fixedHeader" to fixedHeader,
            "fixedFooter" to fixedFooter,
            "root" to root,
            "screens" to screens,
            "routingGraph" to routingGraph,
            "components" to components,
            "theme" to theme,
            "mobileDisplay" to mobileDisplay,
            "localizations" to localizations,
            "packages" to packages,
            "metadata" to metadata,
        )

        // Reached only when every check passed, so errors is empty here.
        return PaywallDecodeResult(config, errors, warnings)
    }

    // ---------------------------------------------------------------------------
    // JSON coercion helper — recursively converts a JsonElement tree to Kotlin-native
    // `Any?` values (null/Boolean/Long/Double/String/List<Any?>/Map<String, Any?>)
    // so downstream branching can use plain `when (x)` checks.
    //
    // Integers are promoted to `Long` (not `Int`) to avoid silent 32-bit overflow for
    // large values. Callers that parse numeric fields convert to `Double` explicitly
    // via `toDouble()`.
    // ---------------------------------------------------------------------------

    @Suppress("UNCHECKED_CAST")
    private fun jsonElementToAny(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonObject -> el.mapValues { jsonElementToAny(it.value) }
        is JsonArray -> el.map { jsonElementToAny(it) }
        is JsonPrimitive -> when {
            // Quoted JSON strings keep their text, so a quoted "42" stays a String. Unquoted
            // primitives are tried as boolean, then Long, then Double: 42 becomes 42L, 1.5 fails
            // longOrNull and becomes 1.5, and 99999999999999999999 overflows Long and becomes a
            // Double. The final content fallback returns the raw text of anything none of these
            // accept. JsonNull is itself a JsonPrimitive, which is why it is matched earlier in
            // the when.
            el.isString -> el.content
            else -> el.booleanOrNull
                ?: el.longOrNull  // integer
                ?: el.doubleOrNull
                ?: el.content     // unquoted literal fallback
        }
    }
}
