package io.selrator.core.models

/**
 * The type of product (one-time purchase vs subscription).
 */
enum class ProductType {
    /** Subscription product */
    SUBSCRIPTION,

    /** One-time purchase product */
    ONE_TIME_PURCHASE
}
