/*
 * Describes one tap action's contract as an immutable value; the defaults give an action with no
 * params, native runtime allowed, valid in post-purchase, and no URL param.
 */
package io.selrator.generated

/**
 * Per-action contract facts for one tap action type.
 */
public data class TapActionSpec(
    /** Config paths the action requires. */
    val requiredParams: List<String> = emptyList(),
    /** Config paths the action may read when present. */
    val optionalParams: List<String> = emptyList(),
    /** Whether a native runtime is forbidden for this action. */
    val nativeForbidden: Boolean = false,
    /** Whether the action is valid in post-purchase. */
    val validInPostPurchase: Boolean = true,
    /** The URL-bearing param and the scheme policy it is held to. */
    val urlParam: UrlParam? = null,
) {
    /**
     * Binds one config field name to the scheme policy its URL is held to.
     */
    public data class UrlParam(val field: String, val policy: UrlSchemePolicy)
}
