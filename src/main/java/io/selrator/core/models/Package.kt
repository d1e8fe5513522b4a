/*
 * Describes one package in an offering and derives its display values from the optional store
 * product, falling back to the backend product or fixed defaults. The localized price is the first
 * non-empty value among the store price string, the backend display string and the backend USD
 * price (with a dollar sign and two decimals). If none applies, it is an empty string. Without a
 * store product, price is 0.0, the currency is "USD" and no trial or introductory offer is
 * reported.
 */
package io.selrator.core.models

/**
 * Package model
 *
 * Represents a specific package within an offering (e.g. monthly, annual)
 */
data class Package(
    val id: String,
    val identifier: String,
    val packageType: PackageType,
    val displayOrder: Int = 0,
    val storeProduct: StoreProduct? = null,

    // Metadata
    val metadata: Map<String, Any>? = null,

    // Backend product
    val backendProduct: BackendProduct? = null
) {
    /**
     * Get localized price string for display
     * Prefers the store product price, then the backend display price, then the backend USD price
     */
    val localizedPriceString: String
        get() = storeProduct?.priceString?.takeIf { it.isNotEmpty() }
            ?: backendProduct?.displayPriceString?.takeIf { it.isNotEmpty() }
            ?: backendProduct?.priceUsd?.let { "$" + String.format("%.2f", it) }
            ?: ""

    /**
     * Get price value as Double
     */
    val price: Double
        get() = storeProduct?.price ?: 0.0

    /**
     * Get currency code
     */
    val currencyCode: String
        get() = storeProduct?.currencyCode ?: "USD"

    /**
     * Check if package has free trial
     */
    val hasFreeTrial: Boolean
        get() = storeProduct?.freeTrialPeriod != null

    /**
     * Check if package has introductory offer
     */
    val hasIntroductoryOffer: Boolean
        get() = storeProduct?.introductoryPrice != null

    /**
     * Get introductory offer details if available
     */
    val introductoryOffer: IntroductoryOffer?
        get() = storeProduct?.introductoryPrice?.let { intro ->
            IntroductoryOffer(
                price = intro.price,
                priceString = intro.priceString,
                period = intro.period,
                numberOfPeriods = 1,
                paymentMode = if (intro.price == 0.0) {
                    // An intro price of exactly 0.0 counts as a free trial; a price of 0.99 goes
                    // to PAY_UP_FRONT instead.
                    PaymentMode.FREE_TRIAL
                } else {
                    // Any nonzero intro price is treated as paid up front, always for a single
                    // cycle.
                    PaymentMode.PAY_UP_FRONT
                }
            )
        }
}
