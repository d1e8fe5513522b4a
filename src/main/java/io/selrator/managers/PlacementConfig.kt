/*
 * Configuration for one placement, in which only placementId is required.
 */
package io.selrator.managers

data class PlacementConfig(
    val placementId: String,
    val paywallId: String? = null,
    val requiredEntitlement: String? = null,
    val fallbackPaywallId: String? = null,
)
