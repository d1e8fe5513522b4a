/*
 * Announces a survey journey action on the event bus, then reports it as presented; any exception
 * turns the report into an error.
 */
package io.selrator.core

suspend fun emitAndReportPresented(actionId: String, type: String, surveyId: String) {
  try {
    SelraTor.container?.eventBus?.emit(
      "journey_action_received",
      mapOf(
        "action_id" to actionId,
        "action_type" to type,
        "survey_id" to surveyId,
      )
    )
    // Runs even when the container or event bus is null and nothing was emitted.
    SelraTor.journeyPoller?.reportActionResult(actionId, "presented")
  } catch (ex: Exception) {
    SelraTor.journeyPoller?.reportActionResult(actionId, "error", mapOf("reason" to (ex.message ?: "unknown")))
  }
}
