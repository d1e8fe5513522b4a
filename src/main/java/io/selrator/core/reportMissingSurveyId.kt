/*
 * Reports an action as an error, reason missing_survey_id, when a poller exists.
 */
package io.selrator.core

suspend fun reportMissingSurveyId(actionId: String) {
  SelraTor.journeyPoller?.reportActionResult(actionId, "error", mapOf("reason" to "missing_survey_id"))
}
