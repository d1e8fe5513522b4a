/*
 * Result of collect: advertisingId is null whenever isLimitAdTrackingEnabled is true.
 */
package io.selrator.managers

data class DeviceIdentifiers(
    val advertisingId: String?,
    val androidId: String,
    val isLimitAdTrackingEnabled: Boolean
)
