package io.selrator.core.models

/**
 * Introductory pricing information
 */
data class IntroductoryPrice(
    val price: Double,
    val priceString: String,
    val period: SubscriptionPeriod,
    val cycles: Int = 1
)
