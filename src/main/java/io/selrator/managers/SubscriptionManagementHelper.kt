/*
 * Opens the store's subscription management page through an ACTION_VIEW intent, pinned to the Play
 * Store app when it is installed. If the pinned launch finds no handler, it retries unpinned so
 * that any app handling the address, such as a browser, can open it. Any other failure, or a
 * failed retry, is logged and shown to the user as a toast.
 */
package io.selrator.managers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * Helpers for navigating the user to the Play Store subscription management screen.
 */
object SubscriptionManagementHelper {

    private const val TAG = "BD-SubMgmt"
    private const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * Open the Play Store subscription management page for this app.
     *
     * @param activity Context to launch the intent from
     * @param subscriptionId Optional product ID to pre-select (narrows to one subscription)
     * @param packageName Override for the package (defaults to activity's package)
     */
    @JvmStatic
    fun showManageSubscriptions(
        activity: Activity,
        subscriptionId: String? = null,
        packageName: String = activity.packageName,
    ) {
        // A subscriptionId narrows the page to that product of packageName; without one, the
        // general subscriptions list opens.
        val url = if (subscriptionId != null) {
            "https://play.google.com/store/account/subscriptions?sku=$subscriptionId&package=$packageName"
        } else {
            "https://play.google.com/store/account/subscriptions"
        }

        val hasPlayStore = isPackageInstalled(activity, PLAY_STORE_PACKAGE)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            if (hasPlayStore) setPackage(PLAY_STORE_PACKAGE)
        }

        // ActivityNotFoundException is caught before the general Exception branch, so a missing
        // handler gets the unpinned retry while other failures go straight to the short toast.
        try {
            activity.startActivity(intent)
            Log.d(TAG, "Opened subscription management: $url (playStore=$hasPlayStore)")
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Play Store intent failed, retrying without package", e)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e2: Exception) {
                Log.e(TAG, "Failed to open subscription management — no Play Store, no browser", e2)
                Toast.makeText(activity, "Couldn't open subscription management — Play Store not installed.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open subscription management: ${e.message}", e)
            Toast.makeText(activity, "Couldn't open subscription management — ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun isPackageInstalled(activity: Activity, pkg: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException when the package isn't found, which maps
            // to false; any other exception propagates to the caller.
            activity.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }
}
