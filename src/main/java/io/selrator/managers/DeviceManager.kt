/*
 * Reads the device and its environment from the Android system services, for the device.*
 * template variables. Optional fields are null when the service or permission is unavailable.
 */
package io.selrator.managers

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone

class DeviceManager(private val context: Context) {

    fun getDeviceInfo(): DeviceInfo {
        val metrics = context.resources.displayMetrics
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return DeviceInfo(
            platform = "android",
            osName = "Android",
            osVersion = Build.VERSION.RELEASE ?: "",
            deviceModel = Build.MODEL ?: "",
            screenSize = DeviceInfo.ScreenSize(metrics.widthPixels, metrics.heightPixels),
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            // Battery level as a fraction from 0.0 to 1.0.
            batteryLevel = orNull {
                (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 }?.div(100f)
            },
            isLowPowerMode = orNull { (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode },
            networkType = orNull { networkType() },
            carrierName = orNull {
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName?.ifEmpty { null }
            },
            interfaceStyle = if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
        )
    }

    /** "wifi", "cellular", "ethernet" or "other" for the active network; null when offline. */
    private fun networkType(): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    // A missing service or permission leaves the field null.
    private inline fun <T> orNull(block: () -> T?): T? = try { block() } catch (_: Exception) { null }
}
