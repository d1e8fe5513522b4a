/*
 * Gathers identifiers on the IO dispatcher: collect reads ANDROID_ID, then the advertising ID and
 * limit-ad-tracking flag, and packs all three into DeviceIdentifiers. Any failure in the
 * advertising path becomes a null ID with tracking treated as limited.
 * isGooglePlayServicesAvailable stands apart, and nothing here calls it.
 */
package io.selrator.managers

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Collects device identifiers.
 * Google Play Services (com.google.android.gms) is accessed via reflection.
 * If GMS is absent or AdID collection fails, only ANDROID_ID is reported.
 */
object DeviceIdentifierManager {

    @JvmStatic
    suspend fun collect(context: Context): DeviceIdentifiers = withContext(Dispatchers.IO) {
        val androidId = getAndroidId(context)
        // getGoogleAdvertisingId already catches Exception itself, so this catch is a second
        // guard, and a failure yields (null, true) either way.
        val (advertisingId, isLat) = try {
            getGoogleAdvertisingId(context)
        } catch (e: Exception) {
            Pair(null, true)
        }
        DeviceIdentifiers(
            advertisingId = advertisingId,
            androidId = androidId,
            isLimitAdTrackingEnabled = isLat
        )
    }

    @JvmStatic
    fun getAndroidId(context: Context): String {
        // A null from getString becomes an empty string, so androidId is never null but may be
        // empty.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    private suspend fun getGoogleAdvertisingId(context: Context): Pair<String?, Boolean> =
        withContext(Dispatchers.IO) {
            try {
                val clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                val getInfoMethod = clientClass.getMethod("getAdvertisingIdInfo", Context::class.java)
                // The null receiver calls getAdvertisingIdInfo as a static method.
                val adInfo = getInfoMethod.invoke(null, context)

                if (adInfo != null) {
                    val adInfoClass = adInfo.javaClass
                    val getIdMethod = adInfoClass.getMethod("getId")
                    val isLatMethod = adInfoClass.getMethod("isLimitAdTrackingEnabled")
                    val id = getIdMethod.invoke(adInfo) as? String
                    // A missing or non-Boolean result counts as limited, and a limited flag drops
                    // the ID, so lat=true gives (null, true) even when getId returned a value.
                    val lat = isLatMethod.invoke(adInfo) as? Boolean ?: true
                    Pair(if (lat) null else id, lat)
                } else {
                    Pair(null, true)
                }
            } catch (e: ClassNotFoundException) {
                // GMS not in classpath — use ANDROID_ID fallback
                Pair(null, true)
            } catch (e: Exception) {
                Pair(null, true)
            }
        }

    @JvmStatic
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        return try {
            val gmsClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability")
            val getInstance = gmsClass.getMethod("getInstance")
            val instance = getInstance.invoke(null)
            val isGooglePlayAvailable = gmsClass.getMethod("isGooglePlayServicesAvailable", Context::class.java)
            // A non-Int result casts to null, which never equals 0, so it also gives false.
            val result = isGooglePlayAvailable.invoke(instance, context) as? Int
            result == 0 // ConnectionResult.SUCCESS
        } catch (e: Exception) {
            false
        }
    }
}
