/*
 * Holds the SDK's process-wide state (the dependency container, the logged-in user id and the
 * analytics groups) and exposes it through static entry points. Customer info is fetched through
 * the container's customer manager in a suspend call. Group, exception and feedback reports are
 * launched on a background supervisor scope. Each of those jobs first calls the API client and,
 * only if that succeeds, repeats the report as an analytics event through trackEvent. trackEvent
 * is the only place the consent gate applies, so the backend calls run regardless of consent but
 * their analytics events do not.
 */
package io.selrator.core

import android.util.Log
import io.selrator.core.models.CustomerInfo
import io.selrator.managers.CacheFetchPolicy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Because this is an object, every field below is shared by all callers in the process.
 */
object SelraTor {

    /** The shared dependency container; `null` until the SDK is set up. */
    internal var container: DependencyContainer? = null
        /**
         * Only code inside this object can assign the container, so outside readers just see null
         * until it is set.
         */
        private set

    /** Current user identifier, set via [logIn]. */
    private var currentUserId: String? = null

    /**
     * Current groups for analytics tracking.
     * Maps group type (e.g., "company") to group key (e.g., "acme_inc").
     * Thread-safe via ConcurrentHashMap since it may be accessed from multiple coroutines.
     */
    private val currentGroups = ConcurrentHashMap<String, String>()

    /** Background scope for SDK network work; a failing child does not cancel the others. */
    private var sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ──────────────────────────────────────────────────
    // Customer info
    // ──────────────────────────────────────────────────

    /**
     * Fetches the latest [CustomerInfo] for the currently logged-in user.
     *
     * If no user is logged in, returns a failure.
     *
     * @param forceRefresh If `true`, bypasses the cache and fetches from
     *   the backend. Default is `false` (uses cache if available).
     * @return [Result] containing the [CustomerInfo] on success.
     */
    @JvmStatic
    suspend fun getCustomerInfo(forceRefresh: Boolean = false): Result<CustomerInfo> {
        // requireContainer runs before the user check, so whatever it does for a missing container
        // happens before the no-user failure can be returned.
        val dc = requireContainer()
        // A missing user is reported as a failed Result rather than thrown, so callers must
        // inspect the Result.
        val userId = currentUserId
            ?: return Result.failure(IllegalStateException("No user logged in. Call logIn() first."))
        // forceRefresh true maps to FETCH_CURRENT; the default false maps to CACHED_OR_FETCHED.
        val policy = if (forceRefresh) CacheFetchPolicy.FETCH_CURRENT else CacheFetchPolicy.CACHED_OR_FETCHED
        return dc.customerManager.fetch(appUserId = userId, policy = policy)
    }

    // ──────────────────────────────────────────────────
    // Analytics
    // ──────────────────────────────────────────────────

    /**
     * Tracks a custom analytics event.
     *
     * The event includes current groups and the release name (if configured).
     *
     * No-op if consent has not been granted.
     *
     * @param name The event name (e.g., "button_clicked").
     * @param properties Optional key-value pairs associated with the event.
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(name: String, properties: Map<String, Any?> = emptyMap()) {
        // Consent gate: drop events client-side
        if (!ConsentManager.hasConsent) {
            Log.w("SelraTor", "Blocked trackEvent — consent not given")
            // Blocked events are dropped, not queued, so nothing is sent later if consent is
            // granted afterwards.
            return
        }
        // Copying leaves the caller's map untouched; any caller keys named $group_N, $groups or
        // $release are overwritten below.
        val mergedProperties = properties.toMutableMap()

        // Snapshot the group types; only the first five get an indexed key
        val groupTypes = Collections.list(currentGroups.keys())
        // Indexes follow ConcurrentHashMap iteration order, not insertion order. For example, with
        // seven groups only the first five iterated get $group_0 to $group_4, while $groups below
        // still carries all seven.
        groupTypes.forEachIndexed { index, type ->
            if (index < 5) {
                // The ?.let skips an index whose entry is no longer present when it is read.
                currentGroups[type]?.let { key -> mergedProperties["\$group_$index"] = key }
            }
        }
        if (groupTypes.isNotEmpty()) {
            // toMap takes a separate copy, so a later group call cannot change an event that has
            // already been built.
            mergedProperties["\$groups"] = currentGroups.toMap()
        }

        // Inject release name if configured
        getReleaseName()?.let { mergedProperties["\$release"] = it }

        // Create the event (used for the analytics module and delegate)
        val event = SelraTorAnalyticsEvent(name = name, properties = mergedProperties)

        // Forward to the analytics module, if present
        findAnalyticsModule()?.track(event)

        // Notify delegate
        getDelegate()?.onAnalyticsEvent(event)
    }

    // ──────────────────────────────────────────────────
    // Group analytics
    // ──────────────────────────────────────────────────

    /**
     * Sets or updates an analytics group for the current user.
     *
     * Groups allow you to track events at the company/team level alongside
     * individual users. Group data is included in all subsequent analytics
     * events until the group is changed.
     *
     * This method performs two tasks:
     * 1. Updates the local group tracking (included in all future trackEvent calls)
     * 2. Sends a $groupidentify event to associate properties with the group
     *
     * @param groupType The type of group (e.g., "company", "team")
     * @param groupKey The unique identifier for the group
     * @param groupProperties Optional properties to associate with the group
     *
     * Example:
     * ```kotlin
     * SelraTor.group(
     *     groupType = "company",
     *     groupKey = "acme_inc",
     *     groupProperties = mapOf(
     *         "name" to "Acme Inc",
     *         "industry" to "Technology",
     *         "employee_count" to 500
     *     )
     * )
     * ```
     */
    @JvmStatic
    @JvmOverloads
    fun group(groupType: String, groupKey: String, groupProperties: Map<String, Any?>? = null) {
        // Update local group tracking
        currentGroups[groupType] = groupKey

        // The group is recorded locally even without a container, so later events still carry it;
        // only the backend report is skipped.
        val dc = container ?: return
        // This runs on Dispatchers.IO under a SupervisorJob, so a failure does not cancel other
        // SDK jobs, and group returns before the request completes.
        sdkScope.launch {
            // Track group on backend via API client
            try {
                dc.apiClient.trackGroup(groupType, groupKey, groupProperties)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to track group: ${e.message}")
                // Returning here means a failed backend call never produces the $groupidentify
                // event.
                return@launch
            }

            // Send $groupidentify event to associate properties with this group
            try {
                val identifyProps = mutableMapOf<String, Any?>(
                    "\$group_type" to groupType,
                    "\$group_key" to groupKey
                )
                // The properties are nested as one value rather than merged, so their keys cannot
                // clash with $group_type or $group_key.
                groupProperties?.let { identifyProps["\$group_properties"] = it }

                // This passes through the consent gate, so without consent only the backend call
                // above takes effect. The event also carries the current groups, including the one
                // just set.
                trackEvent("\$groupidentify", identifyProps)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to track group: ${e.message}")
            }
        }
    }

    // ──────────────────────────────────────────────────
    // Error reporting
    // ──────────────────────────────────────────────────

    /**
     * Captures an exception/error and sends it to SelraTor for tracking.
     *
     * The error is sent to the backend and also tracked as a $exception
     * analytics event.
     *
     * The backend report works independently of consent.
     *
     * @param error The exception or error to capture
     * @param properties Optional additional metadata to attach to the error report
     *
     * Example:
     * ```kotlin
     * try {
     *     // some code that might throw
     * } catch (e: Exception) {
     *     SelraTor.captureException(
     *         error = e,
     *         properties = mapOf(
     *             "user_action" to "button_click",
     *             "screen" to "checkout"
     *         )
     *     )
     * }
     * ```
     */
    @JvmStatic
    @JvmOverloads
    fun captureException(error: Throwable, properties: Map<String, Any?>? = null) {
        // The error details are read on the caller's thread, so the job below works from plain
        // strings rather than the Throwable.
        val errorName = error.javaClass.simpleName
        // A null message becomes an empty string, both for the backend report and for
        // $exception_message.
        val errorMessage = error.message ?: ""
        val stackTrace = error.stackTrace.map { it.toString() }
        // The release name is read once and passed to the API client; trackEvent reads it again
        // for the event's $release.
        val release = getReleaseName()

        // Without a container the exception is dropped and nothing is kept for later.
        val dc = container ?: return
        sdkScope.launch {
            // Send exception with full stack trace via API client
            try {
                dc.apiClient.captureException(errorName, errorMessage, stackTrace, properties, release)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture exception: ${e.message}")
                // A failed backend report means no $exception event is tracked either.
                return@launch
            }

            // Also track as a $exception analytics event
            try {
                // Copying leaves the caller's map untouched; caller keys named $exception_message
                // or $exception_type are overwritten by the two lines below.
                val eventProps = properties?.toMutableMap() ?: mutableMapOf()
                eventProps["\$exception_message"] = errorMessage
                eventProps["\$exception_type"] = errorName

                // This is subject to the consent gate, unlike the backend call above.
                trackEvent("\$exception", eventProps)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture exception: ${e.message}")
            }
        }
    }

    // ──────────────────────────────────────────────────
    // Feedback
    // ──────────────────────────────────────────────────

    /**
     * Captures user feedback and sends it to SelraTor.
     *
     * This method sends feedback to the feedback endpoint AND tracks
     * it as an analytics event.
     *
     * The backend report works independently of consent.
     *
     * @param email User's email address
     * @param category Feedback category
     * @param message The feedback message
     * @param metadata Optional additional context (e.g., screen_name, error_details)
     *
     * Example:
     * ```kotlin
     * SelraTor.captureFeedback(
     *     email = "user@example.com",
     *     category = "bug",
     *     message = "App crashes when logging in",
     *     metadata = mapOf(
     *         "screen_name" to "LoginActivity",
     *         "app_version" to "1.2.3"
     *     )
     * )
     * ```
     */
    @JvmStatic
    @JvmOverloads
    fun captureFeedback(
        email: String,
        category: String,
        message: String,
        metadata: Map<String, Any?>? = null
    ) {
        // Without a container the feedback is dropped and nothing is kept for later.
        val dc = container ?: return
        sdkScope.launch {
            // Send feedback to the feedback endpoint via API client
            try {
                dc.apiClient.captureFeedback(email, category, message, metadata)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture feedback: ${e.message}")
                // A failed backend call means no $feedback_submitted event is tracked.
                return@launch
            }

            // Also track as $feedback_submitted analytics event
            try {
                val eventProps = metadata?.toMutableMap() ?: mutableMapOf()
                // email, category and message are written after the metadata, so they replace any
                // metadata keys with the same names, and the email becomes an analytics property.
                eventProps["email"] = email
                eventProps["category"] = category
                eventProps["message"] = message

                // This is subject to the consent gate, so without consent only the feedback
                // endpoint receives the report.
                trackEvent("\$feedback_submitted", eventProps)
            } catch (e: Exception) {
                Log.e("SelraTor", "Failed to capture feedback: ${e.message}")
            }
        }
    }

    /**
     * Requests the SelraTor feedback widget by emitting an event on the SDK event bus.
     *
     * No-op if the SDK has not been set up.
     *
     * @param options Optional configuration for the feedback widget
     */
    @JvmStatic
    @JvmOverloads
    fun presentFeedbackWidget(options: Map<String, Any?>? = null) {
        // With no container nothing is emitted. A null options value is sent as an empty map, so
        // observers always receive a map.
        val dc = container ?: return
        // Emit event that the feedback UI layer can observe
        dc.eventBus.emit("present_feedback_widget", options ?: emptyMap<String, Any?>())
    }

}
