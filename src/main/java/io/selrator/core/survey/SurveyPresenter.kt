/*
 * Wraps the survey module's presenter so that presenting a survey also reports its lifecycle on
 * the library event bus. Both present variants pass the caller's handler through wrapHandler. That
 * wrapper emits survey_presented, survey_dismissed and survey_completed, each before calling the
 * matching caller callback. The module presenter is built on the module manager owned by the given
 * SurveyManager, so both share one cache and one HTTP path. All other calls forward unchanged.
 */
package io.selrator.core.survey

import android.app.Activity
import io.selrator.core.SelraTorEventBus
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyInterceptConfig
import io.selrator.survey.SurveyInterceptManager
import io.selrator.survey.SurveyPresentationHandler
import io.selrator.survey.SurveyPresenter as SurveyPresenterModule

/**
 * Delegate to survey module's SurveyPresenter.
 * Handler-based present methods wrap the handler to also emit SelraTorEventBus events.
 */
class SurveyPresenter(
    val surveyManager: SurveyManager,
    interceptManager: SurveyInterceptManager? = null
) {
    /**
     * Uses surveyManager.delegate rather than a new module manager, so fetches and submissions
     * share its disk cache and TTL.
     */
    private val delegate = SurveyPresenterModule(surveyManager.delegate, interceptManager = interceptManager)

    fun present(
        surveyId: String,
        activity: Activity,
        handler: SurveyPresentationHandler? = null,
        customerId: String? = null,
        anonymousId: String? = null,
        customVariables: Map<String, String>? = null,
        interceptConfig: SurveyInterceptConfig? = null
    ) {
        // Wrap handler to also emit events
        val wrappedHandler = wrapHandler(surveyId, handler)
        delegate.present(surveyId, activity, wrappedHandler, customerId, anonymousId, customVariables, interceptConfig)
    }

    fun present(
        surveyId: String,
        activity: Activity,
        handler: SurveyPresentationHandler? = null,
        customerId: String? = null,
        anonymousId: String? = null,
        showUI: (SurveyConfig, Activity, (List<SurveyAnswer>) -> Unit, () -> Unit) -> Unit
    ) {
        val wrappedHandler = wrapHandler(surveyId, handler)
        // In this variant the caller draws the survey: showUI receives the config, the activity, a
        // callback taking the answer list and a callback taking no arguments.
        delegate.present(surveyId, activity, wrappedHandler, customerId, anonymousId, showUI)
    }

    fun prefetch(surveyId: String, customerId: String? = null, anonymousId: String? = null) {
        delegate.prefetch(surveyId, customerId, anonymousId)
    }

    fun registerEventTrigger(surveyId: String, eventNames: List<String>) {
        delegate.registerEventTrigger(surveyId, eventNames)
    }

    /**
     * The handler is passed as given, not wrapped, so this path emits no bus events from this
     * class.
     */
    fun registerEvent(name: String, activity: Activity, properties: Map<String, Any>? = null, handler: SurveyPresentationHandler? = null) {
        delegate.registerEvent(name, activity, properties, handler)
    }

    suspend fun armEventTriggeredSurveys(customerId: String? = null, anonymousId: String? = null): Int =
        delegate.armEventTriggeredSurveys(customerId, anonymousId)

    fun flushOfflineQueue() {
        delegate.flushOfflineQueue()
    }

    fun hasCompletedSurvey(surveyId: String): Boolean =
        delegate.hasCompletedSurvey(surveyId)

    fun cleanup() {
        delegate.cleanup()
    }

    /**
     * A handler is always returned, even when the caller's handler is null, so the bus events fire
     * either way. Each bus event is emitted before the caller's callback runs. onError and
     * onAnswerChanged emit nothing and only forward. The completion event adds
     * result.respondent_id to its payload.
     */
    private fun wrapHandler(surveyId: String, handler: SurveyPresentationHandler?): SurveyPresentationHandler {
        return SurveyPresentationHandler(
            onPresent = { id ->
                SelraTorEventBus.emit("survey_presented", mapOf("survey_id" to id))
                handler?.onPresent?.invoke(id)
            },
            onDismiss = { id ->
                SelraTorEventBus.emit("survey_dismissed", mapOf("survey_id" to id))
                handler?.onDismiss?.invoke(id)
            },
            onComplete = { id, result ->
                SelraTorEventBus.emit("survey_completed", mapOf("survey_id" to id, "respondent_id" to result.respondent_id))
                handler?.onComplete?.invoke(id, result)
            },
            onError = { error ->
                handler?.onError?.invoke(error)
            },
            onAnswerChanged = { answer ->
                handler?.onAnswerChanged?.invoke(answer)
            }
        )
    }
}
