/*
 * Produces log-safe replacements for personal data: strings become a short SHA-256 hex prefix, and
 * maps keep their keys but reduce each value to a presence marker.
 */
package io.selrator.util

import java.security.MessageDigest
import kotlin.jvm.JvmStatic

/**
 * PII redaction helpers.
 */
object Redact {
    private const val PREFIX_LEN = 12
    const val NONE_SENTINEL = "<none>"

    /**
     * SHA-256 prefix (first 12 hex chars) of [value]. Returns the sentinel
     * `<none>` for null or empty input.
     */
    @JvmStatic
    fun userId(value: String?): String {
        // Empty strings are treated like null, so neither is hashed.
        if (value.isNullOrEmpty()) return NONE_SENTINEL
        return sha256Prefix(value)
    }

    /** Alias of [userId]. */
    @JvmStatic
    fun pii(value: String?): String = userId(value)

    /**
     * Redact a string-keyed map: keys are emitted as-is, values are
     * collapsed to `<set>` or `<none>`.
     */
    @JvmStatic
    fun map(value: Map<String, Any?>?): String {
        if (value == null) return NONE_SENTINEL
        if (value.isEmpty()) return "{}"
        return value.keys.joinToString(prefix = "{", postfix = "}", separator = ", ") { k ->
            val v = value[k]
            // Only null and empty strings count as absent; any other value, including zero or an
            // empty collection, renders as <set>.
            val rendered = if (v == null || (v is String && v.isEmpty())) "<none>" else "<set>"
            "$k=$rendered"
        }
    }

    internal fun sha256Prefix(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(value.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        // PREFIX_LEN / 2 = 6 digest bytes, each written as two lowercase hex digits, give the
        // 12-character prefix.
        for (i in 0 until PREFIX_LEN / 2) {
            // Masking with 0xff maps the signed byte to 0..255, so negative bytes are not
            // formatted as sign-extended hex.
            val b = bytes[i].toInt() and 0xff
            sb.append("%02x".format(b))
        }
        return sb.toString()
    }
}
