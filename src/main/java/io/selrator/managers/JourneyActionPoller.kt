/*
 * Fetches pending journey actions for the current customer, returns them, and hands each action
 * not already in flight to the listener on the main thread. The flow is: fetchPendingActions posts
 * the customer id to "check-pending-actions" and parses the reply, the listener acts on each
 * action, and reportActionResult posts the outcome to "complete-pending-action". inFlightActions
 * is shared between fetching and reporting and is locked on itself. An id stays in it from
 * delivery until it is reported or cleared. The volatile isFetching flag makes overlapping fetch
 * calls return empty.
 */
package io.selrator.managers

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class JourneyActionPoller(
    private val apiClient: ApiClient,
    @Volatile internal var customerId: String,
    private val listener: Listener,
) {
    companion object {
        private const val TAG = "SelraTor.JourneyPoller"
        private const val POLL_INTERVAL_MS = 30_000L
    }

    interface Listener {
        fun onActionReceived(actionId: String, actionType: String, actionConfig: Map<String, Any?>)
    }

    data class PendingAction(
        val id: String,
        val actionType: String,
        val actionConfig: Map<String, Any?>,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    private val inFlightActions = mutableSetOf<String>()

    @Volatile
    private var isFetching = false

    @Volatile
    private var destroyed = false

    fun setCustomerId(id: String) {
        customerId = id
    }

    // -- Public API --

    /** One-shot fetch of pending actions. */
    suspend fun fetchPendingActions(): List<PendingAction> {
        // An overlapping call or an empty customer id returns an empty list without sending a
        // request.
        if (isFetching || customerId.isEmpty()) return emptyList()
        isFetching = true

        return try {
            val body = JSONObject().apply { put("customer_id", customerId) }
            val response = apiClient.edgeFunctionPost("check-pending-actions", body)
            val json = JSONObject(response)
            // A reply with no "actions" array returns empty, and the finally block still resets
            // isFetching.
            val actionsArray = json.optJSONArray("actions") ?: return emptyList()

            val actions = mutableListOf<PendingAction>()
            for (i in 0 until actionsArray.length()) {
                val obj = actionsArray.getJSONObject(i)
                val actionId = obj.getString("id")
                val actionType = obj.getString("action_type")
                // A missing action_config becomes an empty map, but a missing id or action_type
                // throws into the catch below. That discards the whole list, while actions already
                // posted earlier in the loop stay in flight.
                val actionConfigJson = obj.optJSONObject("action_config") ?: JSONObject()
                val actionConfig = apiClient.jsonObjectToMap(actionConfigJson)

                // Every action is returned, including ones already in flight; only delivery to the
                // listener is deduplicated.
                actions.add(PendingAction(actionId, actionType, actionConfig))

                // Deliver via listener (skip if already in-flight)
                val alreadyHandled = synchronized(inFlightActions) {
                    if (inFlightActions.contains(actionId)) true
                    else { inFlightActions.add(actionId); false }
                }
                if (!alreadyHandled) {
                    // Posting to the main looper runs the listener on the UI thread, whatever
                    // thread the fetch ran on.
                    mainHandler.post { listener.onActionReceived(actionId, actionType, actionConfig) }
                }
            }
            actions
        } catch (e: Exception) {
            Log.w(TAG, "Fetch failed: ${e.message}")
            emptyList()
        } finally {
            // Resetting in finally means a failed request does not block later fetches.
            isFetching = false
        }
    }

    /** Polls until [destroy]: a fetch at once, then one every [POLL_INTERVAL_MS]. */
    suspend fun run() {
        while (!destroyed) {
            fetchPendingActions()
            delay(POLL_INTERVAL_MS)
        }
    }

    /** Report completion back to the API. */
    suspend fun reportActionResult(actionId: String, result: String, metadata: Map<String, Any?>? = null) {
        // The id is released before the request, so even if reporting fails, the next fetch can
        // deliver the action again.
        synchronized(inFlightActions) { inFlightActions.remove(actionId) }
        try {
            val body = JSONObject().apply {
                put("action_id", actionId)
                put("result", result)
                // Metadata is sent as a nested JSON object and left out when it is null.
                if (metadata != null) put("metadata", JSONObject(metadata))
            }
            apiClient.edgeFunctionPost("complete-pending-action", body)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to report action result: ${e.message}")
        }
    }

    fun clear() {
        // With the set emptied, every still-pending action is delivered again on the next fetch.
        synchronized(inFlightActions) { inFlightActions.clear() }
    }

    fun destroy() {
        destroyed = true
        clear()
    }
}
