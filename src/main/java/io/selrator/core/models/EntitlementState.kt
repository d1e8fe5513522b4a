/*
 * Lists entitlement states and maps raw status strings onto them.
 */
package io.selrator.core.models

// ============================================================
// Entitlement Types
// ============================================================

enum class EntitlementState {
    ACTIVE,
    TRIAL,
    GRACE_PERIOD,
    BILLING_RETRY,
    EXPIRED,
    REVOKED,
    UNKNOWN;

    companion object {
        fun fromString(value: String?): EntitlementState {
            // Matching ignores case, so "GRACE_PERIOD" yields GRACE_PERIOD, while null, blank or
            // unrecognized text such as "paused" falls through to UNKNOWN instead of throwing.
            return when (value?.lowercase()) {
                "active" -> ACTIVE
                "trial" -> TRIAL
                "grace_period" -> GRACE_PERIOD
                "billing_retry" -> BILLING_RETRY
                "expired" -> EXPIRED
                "revoked" -> REVOKED
                else -> UNKNOWN
            }
        }
    }
}
