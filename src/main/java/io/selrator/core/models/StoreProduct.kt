/*
 * Holds a store product's display and pricing data with optional subscription terms and offers;
 * the helpers scale price by the subscription period's totalDays.
 */
package io.selrator.core.models

data class StoreProduct(
    val productId: String,
    val title: String,
    val description: String,
    val price: Double,
    val priceString: String,
    val currencyCode: String,
    val subscriptionPeriod: SubscriptionPeriod? = null,
    val freeTrialPeriod: SubscriptionPeriod? = null,
    val introductoryPrice: IntroductoryPrice? = null,
    val basePlanId: String? = null,
    val offerId: String? = null,
    val introOffer: SubscriptionOffer? = null,
    val promoOffers: List<SubscriptionOffer> = emptyList()
) {
    val isSubscription: Boolean get() = subscriptionPeriod != null

    fun dailyPrice(): Double {
        // Products without a subscription period return their full price.
        val period = subscriptionPeriod ?: return price
        val days = period.totalDays
        // A zero-day period also returns the full price, which avoids division by zero; e.g. 7.0
        // over 7 days gives 1.0.
        return if (days > 0) price / days else price
    }

    // Treats a month as 30 days.
    fun monthlyEquivalent(): Double {
        val period = subscriptionPeriod ?: return price
        val monthDays = 30.0
        val periodDays = period.totalDays.toDouble()
        // E.g. 60.0 over 365 days gives 60 / (365 / 30) ≈ 4.93.
        return if (periodDays > 0) price / (periodDays / monthDays) else price
    }
}
