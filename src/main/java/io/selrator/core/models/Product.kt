package io.selrator.core.models

/**
 * Represents a purchasable product from a billing provider.
 */
data class Product(
    /** The product identifier */
    val id: String,

    /** The product name */
    val name: String,

    /** The product description */
    val description: String = "",

    /** The price in the local currency (e.g., 9.99) */
    val price: Double,

    /** The formatted price string (e.g., "$9.99") */
    val priceString: String,

    /** The currency code (e.g., "USD") */
    val currency: String,

    /** The type of product */
    val type: ProductType,

    /** Subscription period - for subscriptions only */
    val subscriptionPeriod: String? = null
)
