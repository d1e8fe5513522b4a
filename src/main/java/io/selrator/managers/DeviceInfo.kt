/*
 * Immutable value describing the device and its environment; battery, power-mode, network and
 * carrier fields are nullable when unavailable.
 */
package io.selrator.managers

data class DeviceInfo(
    val platform: String,
    val osName: String,
    val osVersion: String,
    val deviceModel: String,
    val screenSize: ScreenSize,
    val locale: String,
    val timezone: String,
    val batteryLevel: Float?,
    val isLowPowerMode: Boolean?,
    val networkType: String?,
    val carrierName: String?,
    val interfaceStyle: String
) {
    data class ScreenSize(val width: Int, val height: Int)
}
