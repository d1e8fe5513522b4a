/*
 * Turns an untyped tap-action payload, either a JSON string or an already-decoded map, into a
 * NormalizedAction that names a canonical action, carries its flattened params and reports at most
 * one validation error. The type string is first passed through the alias table and then selects a
 * TapActionSpec from the registry. That spec's required params and optional url field drive the
 * checks. JSON input is converted recursively into plain Kotlin maps, lists and scalars, so both
 * input forms reach validation in the same shape.
 */
package io.selrator.generated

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
 * Used as the action id when a type matches no registry entry after alias resolution, together
 * with both flags false, no params and an error naming the raw type.
 */
public const val UNKNOWN_ACTION_ID: String = "__unknown__"

/**
 * Scheme deny-list applied to every url-carrying action.
 * `https`/`http` are the only schemes that make sense for web-only actions.
 */
public val DANGEROUS_URL_SCHEMES: Set<String> = setOf(
    "javascript",
    "data",
    "vbscript",
    "file",
    "blob",
)

/**
 * Keys are canonical ids only, and an alias whose target is missing here resolves to the unknown
 * result. normalizeTapAction reads requiredParams for presence checks and urlParam to pick the one
 * field it scheme-checks, and it copies nativeForbidden and validInPostPurchase into its result.
 */
public val TAP_ACTIONS: Map<String, TapActionSpec> = mapOf(
    "purchase" to TapActionSpec(
        optionalParams = listOf("productIdentifier", "checkoutMode", "customCheckoutUrl", "checkoutOpenMode", "autoDismissPaywall", "attachPackageId", "attachAppUserId", "attachEnvironment", "attachCustomParameters"),
        validInPostPurchase = false,
    ),
    "restore" to TapActionSpec(
        validInPostPurchase = false,
    ),
    "open_terms" to TapActionSpec(),
    "open_privacy" to TapActionSpec(),
    "close" to TapActionSpec(),
    "show_paywall" to TapActionSpec(
        requiredParams = listOf("paywallId"),
    ),
    "show_survey" to TapActionSpec(
        requiredParams = listOf("surveyId"),
    ),
    "open_url" to TapActionSpec(
        requiredParams = listOf("url"),
        urlParam = TapActionSpec.UrlParam("url", UrlSchemePolicy.WEB_ONLY),
    ),
    "custom_event" to TapActionSpec(
        requiredParams = listOf("eventId"),
    ),
    "deeplink" to TapActionSpec(
        requiredParams = listOf("url"),
        urlParam = TapActionSpec.UrlParam("url", UrlSchemePolicy.ALLOW_DEEPLINK),
    ),
    "journey_next" to TapActionSpec(
        optionalParams = listOf("stepIndex"),
    ),
    "journey_previous" to TapActionSpec(
        optionalParams = listOf("stepIndex"),
    ),
    "update_variable" to TapActionSpec(
        requiredParams = listOf("variable"),
        optionalParams = listOf("operation", "value"),
    ),
    "fire_confetti" to TapActionSpec(
        optionalParams = listOf("targetComponentId"),
        nativeForbidden = true,
    ),
    "select_product" to TapActionSpec(
        requiredParams = listOf("selectionMode"),
        optionalParams = listOf("productIndex", "productIdentifier"),
    ),
    "copy_to_clipboard" to TapActionSpec(
        requiredParams = listOf("text"),
    ),
    "native_share" to TapActionSpec(
        requiredParams = listOf("text"),
        optionalParams = listOf("title"),
    ),
    "set_selected" to TapActionSpec(
        requiredParams = listOf("targetComponentId"),
        optionalParams = listOf("selectionAction"),
    ),
    "oauth" to TapActionSpec(
        requiredParams = listOf("provider"),
    ),
    "none" to TapActionSpec(),
    "manage_subscription" to TapActionSpec(),
    "request_refund" to TapActionSpec(
        optionalParams = listOf("productIdentifier"),
    ),
    "upgrade_subscription" to TapActionSpec(
        requiredParams = listOf("newProductIdentifier"),
        optionalParams = listOf("currentProductIdentifier"),
    ),
    "downgrade_subscription" to TapActionSpec(
        requiredParams = listOf("newProductIdentifier"),
        optionalParams = listOf("currentProductIdentifier"),
    ),
    "grant_currency" to TapActionSpec(
        requiredParams = listOf("currency_id", "amount"),
        optionalParams = listOf("reason"),
    ),
    "update_user_property" to TapActionSpec(
        requiredParams = listOf("property_name"),
        optionalParams = listOf("property_value", "value"),
    ),
    "add_to_segment" to TapActionSpec(
        requiredParams = listOf("segment_id"),
    ),
    "webhook" to TapActionSpec(
        requiredParams = listOf("webhook_url"),
        optionalParams = listOf("method", "headers", "body"),
        urlParam = TapActionSpec.UrlParam("webhook_url", UrlSchemePolicy.WEB_ONLY),
    ),
    "send_notification" to TapActionSpec(
        requiredParams = listOf("template_id"),
        optionalParams = listOf("send_delay_minutes", "channel", "priority"),
    ),
    "send_inapp" to TapActionSpec(
        requiredParams = listOf("template_id"),
        optionalParams = listOf("display_type", "title", "body", "buttons", "image_url"),
    ),
    "execute_action" to TapActionSpec(
        requiredParams = listOf("actionType", "componentId"),
        optionalParams = listOf("paywallId", "idempotencyKey", "metadata"),
    ),
)

/**
 * Author alias → canonical registry id.
 */
public val TAP_ACTION_ALIASES: Map<String, String> = mapOf(
    "terms" to "open_terms",
    "privacy" to "open_privacy",
    "custom" to "custom_event",
    "funnel_next" to "journey_next",
    "funnel_previous" to "journey_previous",
    "select_package" to "select_product",
    "deep_link" to "deeplink",
    "dismiss" to "close",
    "journeyNext" to "journey_next",
    "funnelNext" to "journey_next",
    "journeyPrevious" to "journey_previous",
    "funnelPrevious" to "journey_previous",
)

/** Resolve a type string (canonical or alias) to its canonical id. */
public fun resolveTapActionAlias(type: String): String = TAP_ACTION_ALIASES[type] ?: type

/** True when [type] (canonical or alias) maps to a registry entry. */
public fun isKnownTapAction(type: String): Boolean = TAP_ACTIONS.containsKey(resolveTapActionAlias(type))

/**
 * Validate + normalize a tap-action payload.
 *
 *  1. A JSON string is parsed first; anything that is not an object (or an
 *     unparsable string, or a non-map input) yields null.
 *  2. A missing or non-string `type` yields null; an unrecognised `type`
 *     (after alias resolution) yields [UNKNOWN_ACTION_ID] with an error.
 *  3. Every key except `type` / `id` is carried over as a param, sorted by key.
 *  4. Required-param presence: absent/empty -> validation error.
 *  5. Scheme validation on the action's single url-ish param (if any),
 *     per its [UrlSchemePolicy]; dangerous schemes always rejected.
 */
public fun normalizeTapAction(input: Any?): NormalizedAction? {
    // String -> JSON parse; not an object after parse -> reject.
    val obj: Map<String, Any?> = if (input is String) {
        try {
            val parsed = Json.parseToJsonElement(input)
            // A top-level array, number or string, such as "[1]", is rejected here even though it
            // parses; a parse failure of any kind reaches the catch and also yields null.
            if (parsed !is JsonObject) return null
            // Converting to a plain map lets string input share the map path below, so later
            // values are never JsonElement instances.
            jsonObjectToMap(parsed)
        } catch (e: Exception) {
            return null
        }
    } else {
        // Any Map instance passes this cast; every other non-string input, including null, returns
        // null.
        @Suppress("UNCHECKED_CAST")
        (input as? Map<String, Any?>) ?: return null
    }

    // Only a string type is meaningful; any other (non-string) type value is
    // absent.
    val rawType = obj["type"] as? String ?: return null

    // Lookup is a single step: "dismiss" becomes "close", while "close" or any unlisted string
    // comes back unchanged.
    val canonicalId = resolveTapActionAlias(rawType)
    // Unknown types still produce a non-null result, so callers tell "not an action" (null) from
    // "unknown action" by this id.
    val spec = TAP_ACTIONS[canonicalId]
        ?: return NormalizedAction(UNKNOWN_ACTION_ID, false, false, emptyList(), "unknown action: $rawType")

    // Flattened params = every key except the dispatch fields, sorted by key.
    val reservedKeys = setOf("type", "id")
    // Every other key is kept whether or not the spec lists it, and null values stay as pairs.
    // String order is case-sensitive, so {"url":…,"Zed":1,"id":"a"} yields [("Zed",1),("url",…)].
    val extractedParams: List<Pair<String, Any?>> = obj.keys
        .filterNot { it in reservedKeys }
        .sorted()
        .map { it to obj[it] }

    // Required-param presence: absent or empty string -> validation error.
    var validationError: String? = spec.requiredParams.firstNotNullOfOrNull { req ->
        val value = extractedParams.firstOrNull { it.first == req }?.second
        // Requirements are checked in registry order and only the first missing one is reported,
        // so grant_currency with neither field names currency_id. Values such as 0, false or " "
        // count as present.
        if (isEmptyValue(value)) "missing required param: $req" else null
    }

    // Scheme validation on the single url-ish param (only when the param is
    // present and is a string).
    if (validationError == null) {
        // Runs only when every required param passed, so a result carries either a missing-param
        // error or a scheme error, never both.
        spec.urlParam?.let { urlParam ->
            val urlValue = extractedParams.firstOrNull { it.first == urlParam.field }?.second as? String
            // A non-string value in the url field, such as a number or map, skips the scheme
            // check.
            if (urlValue != null) {
                val schemeError = validateUrlScheme(urlValue, urlParam.policy)
                if (schemeError != null) validationError = schemeError
            }
        }
    }

    // The result is returned even when validationError is set, so callers must check it before
    // dispatching.
    return NormalizedAction(
        canonicalId,
        spec.nativeForbidden,
        spec.validInPostPurchase,
        extractedParams,
        validationError,
    )
}

/** Reject dangerous schemes always; web-only policy also rejects non-web. */
private fun validateUrlScheme(url: String, policy: UrlSchemePolicy): String? {
    val colonIdx = url.indexOf(':')
    // Index -1 (no colon) and 0 (leading colon) both mean no scheme, so "/path" and ":x" pass
    // under either policy.
    if (colonIdx <= 0) return null // relative / scheme-less
    // The scheme is everything before the first colon, lowercased, so "JavaScript:alert(1)" hits
    // the deny-list. Likewise, "example.com:8080/x" yields the scheme "example.com" and fails the
    // web-only check.
    val scheme = url.substring(0, colonIdx).lowercase()
    if (scheme in DANGEROUS_URL_SCHEMES) return "dangerous url scheme: $scheme"
    if (policy == UrlSchemePolicy.WEB_ONLY && scheme != "http" && scheme != "https") {
        return "non-web url scheme for web-only action: $scheme"
    }
    return null
}

/**
 * Null covers both an absent key and an explicit JSON null, while an empty list or map is not
 * treated as empty.
 */
private fun isEmptyValue(value: Any?): Boolean =
    value == null || (value is String && value.isEmpty())

/**
 * Recurses through jsonValueToAny, so nested objects and arrays become maps and lists all the way
 * down.
 */
private fun jsonObjectToMap(jo: JsonObject): Map<String, Any?> =
    jo.entries.associate { (k, v) -> k to jsonValueToAny(v) }

private fun jsonArrayToList(ja: JsonArray): List<Any?> = ja.map { jsonValueToAny(it) }

private fun jsonValueToAny(v: JsonElement): Any? = when (v) {
    is JsonNull -> null
    is JsonObject -> jsonObjectToMap(v)
    is JsonArray -> jsonArrayToList(v)
    is JsonPrimitive -> if (v.isString) {
        // A quoted JSON value stays a String, so a quoted "42" is not turned into a number.
        v.content
    } else {
        // Unquoted literals try boolean, then Long, then Double: 3 becomes 3L, 2.5 stays 2.5, and
        // 99999999999999999999, too big for Long, becomes 1.0E20.
        v.booleanOrNull ?: v.longOrNull ?: v.doubleOrNull ?: v.content
    }
}
