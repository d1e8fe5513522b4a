/*
 * Presents the placement's paywall via SelraTor, ignoring whether it was actually shown.
 */
package io.selrator.core

import android.app.Activity

suspend fun presentConfiguredPaywall(placementId: String, activity: Activity) {
  SelraTor.presentPaywall(placementId, activity)
}
