/*
 * Holds a product record whose fields are all optional, and turns records marked custom into a
 * CustomProduct, filling missing values with defaults.
 */
package io.selrator.core.models

data class BackendProduct(
    val productIdentifier: String?,
    val displayName: String?,
    val priceUsd: Double?,
    val subscriptionPeriod: String?,
    val description: String?,
    val productType: String? = null,
    val productKind: String? = null,
    val provider: String? = null,
    val providerProductId: String? = null,
    val displayPriceString: String? = null,
    val displayCurrency: String? = null,
    val displayPeriod: String? = null,
) {
    /**
     * A missing productKind counts as store, so only an explicit custom value makes this true.
     */
    val isCustom: Boolean get() = (productKind ?: "store") == "custom"

    fun asCustomProduct(): CustomProduct? {
        if (!isCustom) return null
        // A null or blank providerProductId returns null; "  " fails takeUnless, so no product is
        // built.
        val ppid = providerProductId?.takeUnless { it.isBlank() } ?: return null
        return CustomProduct(
            id = productIdentifier ?: ppid,
            displayName = displayName ?: productIdentifier ?: ppid,
            priceString = displayPriceString ?: "",
            price = priceUsd ?: 0.0,
            currency = displayCurrency ?: "USD",
            provider = provider ?: "external",
            providerProductId = ppid,
            period = displayPeriod
        )
    }
}
