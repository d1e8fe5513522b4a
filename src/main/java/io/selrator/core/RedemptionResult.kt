package io.selrator.core

import io.selrator.core.models.EntitlementInfo

/**
 * Result of a redemption.
 */
data class RedemptionResult(
    /** Whether the redemption succeeded */
    val success: Boolean,
    /** Purchase ID, if any */
    val purchaseId: String?,
    /** Granted entitlements */
    val entitlements: List<EntitlementInfo>,
    /** Error message, if any */
    val errorMessage: String?
)
