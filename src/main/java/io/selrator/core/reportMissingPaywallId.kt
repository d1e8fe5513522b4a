/*
 * Reports an action as an error, reason missing_paywall_id, when a poller exists.
 */
package io.selrator.core

suspend fun reportMissingPaywallId(actionId: String) {
  SelraTor.journeyPoller?.reportActionResult(actionId, "error", mapOf("reason" to "missing_paywall_id"))
}
