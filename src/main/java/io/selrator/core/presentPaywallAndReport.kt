/*
 * Presents a paywall, then reports the action as presented or skipped according to the returned
 * flag, or as an error if an exception is thrown.
 */
package io.selrator.core

import android.app.Activity

suspend fun presentPaywallAndReport(paywallId: String, activity: Activity, actionId: String) {
  try {
    val presented = SelraTor.presentPaywall(paywallId, activity)
    SelraTor.journeyPoller?.reportActionResult(actionId, if (presented) "presented" else "skipped")
  } catch (ex: Exception) {
    // A null exception message is reported as unknown.
    SelraTor.journeyPoller?.reportActionResult(actionId, "error", mapOf("reason" to (ex.message ?: "unknown")))
  }
}
