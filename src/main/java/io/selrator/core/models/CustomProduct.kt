package io.selrator.core.models

// ── Product info ───────────────────────────────────────────

data class CustomProduct(
    val id: String,
    val displayName: String,
    val priceString: String,
    val price: Double,
    val currency: String,
    val provider: String,
    val providerProductId: String,
    val period: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
