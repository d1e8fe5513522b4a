/*
 * Immutable action record whose params, kept as a pair list, hold their order and allow repeated
 * names.
 */
package io.selrator.generated

public data class NormalizedAction(
  val actionId: String,
  val isNativeForbidden: Boolean,
  val validInPostPurchase: Boolean,
  val params: List<Pair<String, Any?>>,
  val validationError: String?,
)
