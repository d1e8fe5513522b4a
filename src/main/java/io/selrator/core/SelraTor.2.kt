/*
 * Serves as the SDK's static entry point: each public suspend call gets the dependency container
 * from requireContainer and hands the request to the paywall or offering manager, returning that
 * manager's Result unchanged. The test-only path stores a display-style override in a shared
 * field, then presents the paywall. The override is meant to be read and cleared once through
 * consumeDisplayStyleOverrideForTest.
 */
package io.selrator.core

import android.app.Activity
import io.selrator.core.models.Offering
import io.selrator.core.models.PaywallConfiguration
import kotlin.jvm.JvmStatic

@Suppress("unused")
object SelraTor {

    /**
     * Volatile so that a value written by presentPaywallForTest on one thread is visible to a read
     * on another thread; null means no override is pending.
     */
    @Volatile
    private var displayStyleOverrideForTest: String? = null

    @JvmStatic
    suspend fun fetchPaywall(identifier: String): Result<PaywallConfiguration> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.fetchPaywall(identifier)
    }

    @JvmStatic
    suspend fun getOfferings(forceRefresh: Boolean = false): Result<List<Offering>> {
        val dependencies = requireContainer()
        return dependencies.offeringManager.fetchOfferings(forceRefresh)
    }

    // ---------- PREVIEW ----------

    @JvmStatic
    suspend fun fetchPreviewPaywall(token: String): Result<PreviewPaywallResult> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.fetchPreviewPaywall(token)
    }

    // ---------- DRAFTS + LIST ----------

    @JvmStatic
    suspend fun fetchPaywallDraft(identifier: String): Result<PaywallConfiguration> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.fetchPaywallDraft(identifier)
    }

    @JvmStatic
    suspend fun listPaywalls(): Result<List<PaywallListItem>> {
        val dependencies = requireContainer()
        return dependencies.paywallManager.listPaywalls()
    }

    // ---------- TEST-ONLY PRESENTATION ----------

    /**
     * Presents a paywall with a one-shot override of its `displayStyle`.
     * The override is cleared the first time it is read through
     * [consumeDisplayStyleOverrideForTest].
     */
    @JvmStatic
    suspend fun presentPaywallForTest(
        paywallId: String,
        displayStyleOverride: String,
        activity: Activity,
        handler: PaywallPresentationHandler? = null,
    ): Boolean {
        // Stored before presentPaywall is called, so the override is already pending when the
        // presentation reads it.
        displayStyleOverrideForTest = displayStyleOverride
        return presentPaywall(paywallId, activity, handler = handler)
    }

    /** Returns the pending display style override, if any, and clears it. */
    @JvmStatic
    internal fun consumeDisplayStyleOverrideForTest(): String? {
        // Reading the value and then nulling it makes the override apply once; a second call
        // returns null until the field is set again.
        val value = displayStyleOverrideForTest
        displayStyleOverrideForTest = null
        return value
    }

}
