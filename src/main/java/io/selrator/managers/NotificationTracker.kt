/*
 * Reports what the user did with a push notification (its id, the treatment it carried and the
 * action taken) to the backend, for the current app user. A failure is only logged.
 */
package io.selrator.managers

import android.util.Log
import io.selrator.core.SelraTor
import org.json.JSONObject

internal class NotificationTracker(private val apiClient: ApiClient) {

    suspend fun trackAction(notificationId: String, treatmentId: String, actionId: String) {
        try {
            val body = JSONObject()
                .put("notification_id", notificationId)
                .put("treatment_id", treatmentId)
                .put("action_id", actionId)
                .put("app_user_id", SelraTor.appUserId)
            apiClient.edgeFunctionPost("track-notification-action", body)
        } catch (e: Exception) {
            Log.w("SelraTor.Notifications", "Failed to track notification action: ${e.message}")
        }
    }
}
