/*
 * One subscription offer: its price, billing period with a count, and payment mode; id may be
 * null.
 */
package io.selrator.core.models

data class SubscriptionOffer(
    val id: String?,
    val type: OfferType,
    val price: Double,
    val priceString: String,
    val period: SubscriptionPeriod,
    val periodCount: Int,
    val paymentMode: PaymentMode
)
