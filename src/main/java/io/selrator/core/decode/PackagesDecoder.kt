/*
 * Each entry is rebuilt with a fixed set of keys. Snake-case aliases fill canonical keys that are
 * absent, and any mistyped field rejects the whole array.
 */
package io.selrator.core.decode

/**
 * Permissively normalises a `packages` array. The top-level field is
 * dropped if it isn't an array; an entry missing/empty `identifier`
 * drops the whole field.
 */
object PackagesDecoder {

  private val STRING_FIELDS = listOf(
    "productId", "displayName", "description", "price", "pricePerPeriod",
    "period", "introPrice", "introPeriod", "trialDuration",
    "playOfferId", "appStorePromoOfferId",
  )

  private val ALIAS_MAP = mapOf(
    "display_name" to "displayName",
    "subscription_period" to "period",
    "display_order" to "displayOrder",
  )

  fun parsePackages(input: Any?): List<JsonObject>? {
    if (input !is List<*>) return null
    val result = mutableListOf<JsonObject>()
    for (raw in input) {
      // One bad entry discards every package, including those already parsed.
      val obj = parsePackage(raw) ?: return null
      result.add(obj)
    }
    return result
  }

  private fun parsePackage(raw: Any?): JsonObject? {
    if (raw !is Map<*, *>) return null
    val identifier = raw["identifier"] as? String ?: return null
    if (identifier.isEmpty()) return null
    val merged = raw.toMutableMap()
    for ((alias, canonical) in ALIAS_MAP) {
      // The alias is used only when the canonical key is null or missing, so
      // {"display_name":"A","displayName":"B"} keeps "B".
      if (merged[alias] != null && merged[canonical] == null) {
        merged[canonical] = merged[alias]
      }
    }
    // Every output has exactly these keys, with null for absent fields. Alias keys and unknown
    // input keys are left out.
    val out = mutableMapOf<String, Any?>(
      "identifier" to identifier,
      "productId" to null,
      "displayName" to null,
      "description" to null,
      "price" to null,
      "pricePerPeriod" to null,
      "period" to null,
      "introPrice" to null,
      "introPeriod" to null,
      "isTrial" to null,
      "trialDuration" to null,
      "displayOrder" to null,
      "playOfferId" to null,
      "appStorePromoOfferId" to null,
    )
    for (f in STRING_FIELDS) {
      // A null or missing field is skipped, but any other non-string value, such as a number
      // price, rejects the package.
      val v = merged[f] ?: continue
      if (v !is String) return null
      out[f] = v
    }
    merged["isTrial"]?.let {
      if (it !is Boolean) return null
      out["isTrial"] = it
    }
    merged["displayOrder"]?.let {
      // displayOrder must be a finite number; booleans are rejected.
      if (it is Boolean) return null
      if (it !is Number) return null
      val n = it.toDouble()
      if (n.isInfinite() || n.isNaN()) return null
      // It is stored as a Double, so 3 becomes 3.0.
      out["displayOrder"] = n
    }
    return out
  }
}
