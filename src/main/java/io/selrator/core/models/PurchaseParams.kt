/*
 * Holds the options for starting a purchase as an immutable data class, with a nested Builder that
 * gathers them through chained setters and copies them into a new instance on build. Every
 * optional value defaults to null except quantity, which defaults to 1.
 */
package io.selrator.core.models

/**
 * Parameters for initiating a purchase.
 * Includes platform-specific options for promotional offers and subscription management.
 *
 * @property productId The product identifier to purchase
 * @property offerToken Google Play Billing offer token.
 */
data class PurchaseParams(
    val productId: String,
    val offerToken: String? = null,
    val winBackOfferId: String? = null,
    val appAccountToken: String? = null,
    val obfuscatedProfileId: String? = null,
    val quantity: Int = 1,
    val isPersonalizedOffer: Boolean? = null,
    val replacementMode: GoogleReplacementMode? = null
) {
    /**
     * Builder for constructing PurchaseParams with a fluent API.
     */
    class Builder(private val productId: String) {
        /**
         * These defaults match the constructor's, so a builder with no setters called builds the
         * same value as PurchaseParams(productId).
         */
        private var offerToken: String? = null
        private var winBackOfferId: String? = null
        private var appAccountToken: String? = null
        private var obfuscatedProfileId: String? = null
        private var quantity: Int = 1
        private var isPersonalizedOffer: Boolean? = null
        private var replacementMode: GoogleReplacementMode? = null

        /**
         * Sets the offer token for Google Play Billing.
         *
         * @param value The offer token string
         */
        fun offerToken(value: String?) = apply { offerToken = value }

        /**
         * Each setter returns this same builder through apply, so calls chain, and passing null
         * clears a value set earlier.
         */
        fun winBackOfferId(value: String?) = apply { winBackOfferId = value }
        fun appAccountToken(value: String?) = apply { appAccountToken = value }
        fun obfuscatedProfileId(value: String?) = apply { obfuscatedProfileId = value }
        /**
         * Values below 1 become 1: quantity(0) and quantity(-3) store 1, while quantity(5) stores
         * 5. The constructor itself does not clamp.
         */
        fun quantity(value: Int) = apply { quantity = if (value < 1) 1 else value }
        fun isPersonalizedOffer(value: Boolean?) = apply { isPersonalizedOffer = value }
        fun replacementMode(value: GoogleReplacementMode?) = apply { replacementMode = value }
        /**
         * Each call makes a new instance from the builder's current state, and later setter calls
         * leave earlier instances unchanged.
         */
        fun build() = PurchaseParams(
            productId = productId,
            offerToken = offerToken,
            winBackOfferId = winBackOfferId,
            appAccountToken = appAccountToken,
            obfuscatedProfileId = obfuscatedProfileId,
            quantity = quantity,
            isPersonalizedOffer = isPersonalizedOffer,
            replacementMode = replacementMode
        )
    }
}
