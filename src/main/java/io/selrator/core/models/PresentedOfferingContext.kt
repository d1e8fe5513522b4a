package io.selrator.core.models

/**
 * The offering a purchase was presented from, sent with its receipt for attribution.
 */
data class PresentedOfferingContext(val offeringIdentifier: String) {
    fun toAnalyticsMap(): Map<String, Any?> = mapOf("offering_identifier" to offeringIdentifier)
}
