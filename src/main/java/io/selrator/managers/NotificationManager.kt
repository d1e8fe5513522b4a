/*
 * Registers the app's notification channel when the object is constructed and reports the
 * notification permission state as the strings "granted", "denied" or "default". Both permission
 * methods only read the current state and never show a system prompt. On Android 13 and later they
 * check POST_NOTIFICATIONS at runtime. On older versions they always return "granted", because
 * posting notifications needs no runtime grant there.
 */
package io.selrator.managers

import android.Manifest
import android.app.NotificationChannel
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal class NotificationManager(private val context: Context) {
    companion object {
        private const val CHANNEL_ID = "selrator_notifications"
        private const val CHANNEL_NAME = "SelraTor Notifications"
    }

    /**
     * Creating the channel in the constructor means it exists before anything posts to CHANNEL_ID.
     */
    init {
        createNotificationChannel()
    }

    /**
     * On Android 13+ (API 33), reports whether the POST_NOTIFICATIONS permission
     * has been granted; earlier versions always report "granted".
     */
    suspend fun requestPermission(): String {
        // Although it is named requestPermission, this method only checks the permission and shows
        // no dialog, so it gives the same answer as checkPermission apart from the "default" case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            return if (granted) "granted" else "denied"
        }
        // Pre-Tiramisu: permission is implicit
        return "granted"
    }

    /**
     * Checks current notification permission status (read-only).
     */
    fun checkPermission(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val result = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            )
            // The else branch maps any result code other than granted or denied to "default".
            return when (result) {
                PackageManager.PERMISSION_GRANTED -> "granted"
                PackageManager.PERMISSION_DENIED -> "denied"
                else -> "default"
            }
        }
        // Pre-Tiramisu: permissions are granted at install time
        return "granted"
    }

    /**
     * Platform feature detection. Always returns true on Android.
     */
    fun isSupported(): Boolean = true

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so on older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications from SelraTor"
            }

            // The platform class is written out in full because this class has the same simple
            // name.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
