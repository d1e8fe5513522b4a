/*
 * Reports an action skipped with reason no_activity when a poller exists.
 */
package io.selrator.core

suspend fun reportNoActivitySkipped(actionId: String) {
  SelraTor.journeyPoller?.reportActionResult(actionId, "skipped", mapOf("reason" to "no_activity"))
}
