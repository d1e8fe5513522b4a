/*
 * Suspends while presenting the captured paywall on the activity; paywallId must be non-null.
 */
package io.selrator.core

import android.app.Activity

internal class PresentPaywallAction(private val paywallId: String?, private val activity: Activity) {
    suspend operator fun invoke() = SelraTor.presentPaywall(paywallId!!, activity)
}
