/*
 * Acts as a single static entry point that forwards in-app message, purchase-history and
 * trial-eligibility calls to the purchase manager held by `container`, and review calls to the
 * review managers. While `container` is null, every purchase-side call only logs or returns a
 * default (empty list, UNKNOWN, `(null, -1)`). Review timing has its own lifecycle:
 * `initializeReviewTiming` must run before session, event and eligibility calls do anything. A
 * stable anonymous ID is kept in the `selrator_identity` shared preferences.
 */
package io.selrator.core

import android.app.Activity
import android.content.Context
import android.util.Log
import io.selrator.managers.ReviewManager
import io.selrator.managers.ReviewResult
import io.selrator.managers.ReviewTimingConfig
import io.selrator.managers.ReviewTimingManager

object SelraTor {

    // MARK: - State

    private var container: DependencyContainer? = null
    /**
     * Stays null until `initializeReviewTiming`, so the record and eligibility calls below do
     * nothing before that.
     */
    private var reviewTimingManager: ReviewTimingManager? = null
    /**
     * Set by `initializeReviewTiming`, or created on first use by `requestReview` or
     * `canRequestReview` and then reused.
     */
    private var reviewManager: ReviewManager? = null

    /**
     * Shows a native modal sheet with available in-app messages.
     */
    @JvmStatic
    fun showInAppMessages(activity: Activity) {
        container?.let { it.purchaseManager.showInAppMessages(activity) }
            ?: Log.w("SelraTor", "showInAppMessages: SDK not configured")
    }

    /**
     * Shows a native modal sheet with available in-app messages and reports the result to [listener].
     * If the SDK is not configured, [listener] is called with `(null, -1)`.
     */
    @JvmStatic
    fun showInAppMessages(
        activity: Activity,
        listener: (actionUrl: String?, actionCode: Int) -> Unit
    ) {
        container?.let { it.purchaseManager.showInAppMessages(activity, listener) }
            ?: run { Log.w("SelraTor", "showInAppMessages: SDK not configured"); listener(null, -1) }
    }

    /**
     * Fetches the user's purchase history.
     */
    @JvmStatic
    suspend fun getPurchaseHistory(): List<com.android.billingclient.api.PurchaseHistoryRecord> {
        val c = container ?: return emptyList()
        return c.purchaseManager.getPurchaseHistory()
            .mapNotNull { it as? com.android.billingclient.api.PurchaseHistoryRecord }
    }

    /**
     * Checks trial/intro eligibility for a list of product identifiers.
     */
    @JvmStatic
    suspend fun checkTrialOrIntroEligibility(productIds: List<String>): Map<String, io.selrator.managers.IntroEligibilityStatus> {
        val c = container ?: return productIds.associateWith { io.selrator.managers.IntroEligibilityStatus.UNKNOWN }
        // Each caller ID is paired with its store ID. The query sends each store ID only once.
        val resolvedMap = productIds.associateWith { resolveStoreProductId(it) }
        // If two caller IDs resolve to the same store ID, the later one takes the reverse mapping.
        // For example, "a" and "b" both resolving to "x" gives one result, keyed "b".
        val resolvedToOriginal = resolvedMap.entries.associate { (orig, resolved) -> resolved to orig }
        val rawResults = c.purchaseManager.checkTrialOrIntroEligibility(resolvedMap.values.distinct())
        // Result keys that have no reverse entry are returned as the store ID itself.
        return rawResults.mapKeys { (resolved, _) -> resolvedToOriginal[resolved] ?: resolved }
    }

    /**
     * Returns the current anonymous identity, creating one if it doesn't exist.
     * The identity is persisted in shared preferences.
     */
    private fun ensureAnonymousIdentity(context: Context): String {
        // Uses the application context, so the same preferences file is read whatever context is
        // passed.
        val prefs = context.applicationContext.getSharedPreferences("selrator_identity", Context.MODE_PRIVATE)
        return prefs.getString("anonymous_user_id", null) ?: run {
            val raw = java.util.UUID.randomUUID().toString()
            // The stored value is the fixed prefix plus the 32 hex digits of a random UUID with
            // its dashes removed.
            val fallback = "\$SelraTorAnonymousID:${raw.replace("-", "")}"
            // `apply` writes asynchronously, but the value is returned at once, so the caller gets
            // the same ID that is being saved.
            prefs.edit().putString("anonymous_user_id", fallback).apply()
            fallback
        }
    }

    private fun clearPersistedAnonymousIdentity(context: Context) {
        // After removal, the next `ensureAnonymousIdentity` call creates and stores a new ID.
        context.applicationContext
            .getSharedPreferences("selrator_identity", Context.MODE_PRIVATE)
            .edit().remove("anonymous_user_id").apply()
    }

    // MARK: - Review Timing Methods

    /**
     * Initialize the review timing system
     * @param context The application context
     * @param config Configuration options for review timing
     */
    @JvmStatic
    @JvmOverloads
    fun initializeReviewTiming(context: Context, config: ReviewTimingConfig = ReviewTimingConfig()) {
        // Both managers take the application context, so no Activity is retained. Calling this
        // again replaces both managers and runs `initialize` on the new timing manager.
        reviewTimingManager = ReviewTimingManager(context.applicationContext, config).also { it.initialize() }
        reviewManager = ReviewManager(context.applicationContext)
    }

    /**
     * Record a new session start
     * Call this when your app starts or becomes active
     */
    @JvmStatic
    fun recordReviewSession() {
        reviewTimingManager?.recordSession()
    }

    /**
     * Record a significant event (e.g. purchase, task completion)
     * Call this when meaningful user events occur
     */
    @JvmStatic
    fun recordSignificantEvent() {
        reviewTimingManager?.recordSignificantEvent()
    }

    /**
     * Check if the user is eligible to request a review
     * @return true if review request is recommended
     */
    @JvmStatic
    fun shouldRequestReview(): Boolean {
        // Returns false when review timing was never initialized.
        return reviewTimingManager?.shouldRequestReview()?.shouldRequest ?: false
    }

    /**
     * Trigger the in-app review dialog
     * Call this when the user is in a positive moment after purchase
     */
    @JvmStatic
    suspend fun requestReview(activity: Activity): ReviewResult {
        val mgr = reviewManager ?: ReviewManager(activity.applicationContext).also { reviewManager = it }
        val result = mgr.requestReview(activity)

        // Only a successful request updates timing state and sends the `review_requested` event
        // with the `shown` flag.
        if (result.success) {
            reviewTimingManager?.recordReviewRequested()
            trackEvent("review_requested", mapOf("shown" to result.shown))
        }

        return result
    }

    /**
     * Check if in-app review is available on this device
     * Must be called in a coroutine context
     */
    @JvmStatic
    suspend fun canRequestReview(): Boolean {
        // Falls back to the configured container's context. It returns false when there is neither
        // a cached manager nor a container.
        val mgr = reviewManager ?: run {
            val context = container?.context ?: return false
            ReviewManager(context.applicationContext)
        }
        // Caches a newly built manager so later calls reuse it.
        if (reviewManager == null) reviewManager = mgr
        return mgr.canRequestReview().available
    }

    // MARK: - Version Helpers

    private fun getReleaseName(): String? {
        // Returns null when the SDK is not configured or the package lookup throws.
        return try {
            val ctx = container?.context ?: return null
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Exception) {
            null
        }
    }
}
