/*
 * Immutable record of an active subscription, where expirationDate and managementUrl may be null.
 */
package io.selrator.core.models

import java.util.Date

data class ActiveSubscription(
    val productId: String,
    val purchaseDate: Date,
    val expirationDate: Date?,
    val isAutoRenewing: Boolean,
    val isTrial: Boolean,
    val willRenew: Boolean,
    val managementUrl: String? = null
)
