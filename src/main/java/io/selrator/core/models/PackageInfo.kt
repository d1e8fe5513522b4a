/*
 * Holds one purchasable package's descriptive and pricing fields; only identifier is required, and
 * every other field defaults to null, zero or false.
 */
package io.selrator.core.models

data class PackageInfo(
    val identifier: String,
    val packageType: String? = null,
    val displayOrder: Int = 0,
    val productId: String? = null,
    val displayName: String? = null,
    val price: Double? = null,
    val priceString: String? = null,
    val period: String? = null,
    val description: String? = null,
    val freeTrialPeriod: String? = null,
    val introPeriod: String? = null,
    val introPriceRaw: Double? = null,
    val introPrice: String? = null,
    val isTrial: Boolean = false,
    val playOfferId: String? = null,
)
