package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * A pending redemption token.
 */
@Serializable
data class PendingRedemption(
    val token: String,
    val tokenType: String,
    val productId: String? = null,
    val expiresAt: String? = null,
    val stripeSubscriptionId: String? = null,
    val webPurchaseId: String? = null,
)
