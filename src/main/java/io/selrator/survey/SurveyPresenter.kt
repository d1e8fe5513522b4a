/*
 * Presents surveys on an Activity: fetches the config, starts a respondent, shows the survey (on
 * SurveyScreen or the caller's UI), then submits the answers or abandons on close. Submissions that
 * fail for want of a connection are queued until flushOfflineQueue delivers them. Surveys armed
 * with event names show when registerEvent reports one of those events.
 */
package io.selrator.survey

import android.app.Activity
import android.app.Dialog
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * interceptManager is accepted but never stored or used.
 */
class SurveyPresenter(
    private val manager: SurveyManager,
    @Suppress("UNUSED_PARAMETER") interceptManager: SurveyInterceptManager? = null
) {
    /**
     * Holds everything needed to send a submit again later from the offline queue, captured when
     * the user pressed submit.
     */
    private class Submission(
        val surveyId: String, val answers: List<SurveyAnswer>, val customerId: String?,
        val anonymousId: String?, val customVariables: Map<String, String>?, val respondentId: String?
    )

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The Main dispatcher
     * runs showUI and the handler callbacks on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Maps a survey id to the event names that show it; registerEvent scans this map.
     */
    private val triggers = ConcurrentHashMap<String, List<String>>()
    /**
     * Holds the ids whose submission the backend accepted while this presenter has been alive; it
     * is held only in memory.
     */
    private val completed = ConcurrentHashMap.newKeySet<String>()
    private val offlineQueue = ConcurrentLinkedQueue<Submission>()
    /**
     * Holds the id of the survey on screen, or null, and keeps to one survey at a time. It is
     * cleared on a failed fetch, a finishing activity, submit, close and cleanup.
     */
    @Volatile private var showing: String? = null
    @Volatile private var dialog: Dialog? = null
    /**
     * Holds the identity saved by armEventTriggeredSurveys and reused when an event shows a
     * survey; it is null until that call.
     */
    @Volatile private var armedCustomerId: String? = null
    @Volatile private var armedAnonymousId: String? = null

    fun present(
        surveyId: String,
        activity: Activity,
        handler: SurveyPresentationHandler?,
        customerId: String?,
        anonymousId: String?,
        customVariables: Map<String, String>?,
        interceptConfig: SurveyInterceptConfig?
    ) {
        // SurveyScreen returns its Dialog, which is kept so that cleanup can dismiss it.
        // interceptConfig is not passed on.
        show(surveyId, activity, handler, customerId, anonymousId, customVariables) { config, act, submit, close ->
            dialog = SurveyScreen.show(config, act, submit, close) { handler?.onAnswerChanged?.invoke(it) }
        }
    }

    fun present(
        surveyId: String,
        activity: Activity,
        handler: SurveyPresentationHandler?,
        customerId: String?,
        anonymousId: String?,
        showUI: (SurveyConfig, Activity, (List<SurveyAnswer>) -> Unit, () -> Unit) -> Unit
    ) = show(surveyId, activity, handler, customerId, anonymousId, null, showUI)

    /** One survey shows at a time; a failed start (offline) still lets the user answer. */
    private fun show(
        surveyId: String,
        activity: Activity,
        handler: SurveyPresentationHandler?,
        customerId: String?,
        anonymousId: String?,
        customVariables: Map<String, String>?,
        showUI: (SurveyConfig, Activity, (List<SurveyAnswer>) -> Unit, () -> Unit) -> Unit
    ) {
        // The check and the set happen under one lock, so two concurrent calls can't both pass. A
        // call made while another survey is showing returns silently, with no handler callback.
        synchronized(this) { if (showing != null) return else showing = surveyId }
        scope.launch {
            val config = try {
                manager.fetchSurvey(surveyId, customerId, anonymousId)
            } catch (e: Exception) {
                showing = null
                handler?.onError?.invoke(e)
                return@launch
            }
            // A failed start is only logged. respondentId then stays null, so the submission
            // carries no respondent and closing sends no abandon.
            val respondentId = runCatching { manager.startSurvey(surveyId, customerId, anonymousId, PLATFORM).respondent_id }
                .onFailure { Log.w(TAG, "Survey $surveyId not started: ${it.message}") }.getOrNull()
            // The activity may have finished during the network calls. The slot is freed and
            // nothing is shown; onDismiss is not called.
            if (activity.isFinishing) { showing = null; return@launch }
            handler?.onPresent?.invoke(surveyId)
            showUI(config, activity, { answers ->
                showing = null
                scope.launch { submit(Submission(surveyId, answers, customerId, anonymousId, customVariables, respondentId), handler) }
            }, {
                showing = null
                // An abandon is sent only when a respondent exists, and its failure is only
                // logged. onDismiss fires whether or not the abandon is sent.
                if (respondentId != null) scope.launch {
                    runCatching { manager.abandonSurvey(surveyId, respondentId) }.onFailure { Log.w(TAG, "Abandon failed: ${it.message}") }
                }
                handler?.onDismiss?.invoke(surveyId)
            })
        }
    }

    private suspend fun submit(submission: Submission, handler: SurveyPresentationHandler?) {
        val result = try {
            deliver(submission)
        } catch (e: Exception) {
            // Only an IOException counts as offline and is queued. Other failures, such as a
            // backend error or a decode error, are reported but dropped. onError fires in both
            // cases, so the caller can't tell a queued submission from a lost one.
            if (e is IOException) offlineQueue.add(submission)
            handler?.onError?.invoke(e)
            return
        }
        handler?.onComplete?.invoke(submission.surveyId, result)
    }

    /**
     * completed is updated only on success, both for a direct submit and for a queue flush.
     */
    private suspend fun deliver(s: Submission): SurveySubmitResult =
        manager.submitSurvey(s.surveyId, s.answers, s.customerId, s.anonymousId, PLATFORM, s.customVariables, s.respondentId)
            .also { completed.add(s.surveyId) }

    fun prefetch(surveyId: String, customerId: String?, anonymousId: String?) {
        scope.launch {
            runCatching { manager.fetchSurvey(surveyId, customerId, anonymousId) }.onFailure { Log.w(TAG, "Prefetch of $surveyId failed: ${it.message}") }
        }
    }

    fun registerEventTrigger(surveyId: String, eventNames: List<String>) {
        triggers[surveyId] = eventNames
    }

    /** Shows the first uncompleted survey armed for this event; the event's properties go along as custom variables. */
    fun registerEvent(name: String, activity: Activity, properties: Map<String, Any>?, handler: SurveyPresentationHandler?) {
        // Takes the first match in the map's iteration order, which ConcurrentHashMap does not tie
        // to registration order. Completed surveys are skipped, and an event that no survey names
        // does nothing.
        val surveyId = triggers.entries.firstOrNull { name in it.value && it.key !in completed }?.key ?: return
        // Each property value is turned into a string with toString(). If a survey is already
        // showing, the call to present drops this one.
        present(surveyId, activity, handler, armedCustomerId, armedAnonymousId, properties?.mapValues { it.value.toString() }, null)
    }

    /** Arms every available survey that names trigger events; returns how many. */
    suspend fun armEventTriggeredSurveys(customerId: String?, anonymousId: String?): Int {
        // The identity is saved before the list call, so later events use it even if that call
        // throws.
        armedCustomerId = customerId
        armedAnonymousId = anonymousId
        // Surveys with no trigger events are not armed. Triggers armed earlier stay, because
        // registerEventTrigger replaces only the entry for the same id.
        val armed = manager.listAvailableSurveys(customerId, anonymousId).filter { it.trigger_events.isNotEmpty() }
        armed.forEach { registerEventTrigger(it.id, it.trigger_events) }
        return armed.size
    }

    /** Delivers queued submissions in order; stops at the first that still can't connect, drops those the backend rejects. */
    fun flushOfflineQueue() {
        scope.launch {
            // Iterating a ConcurrentLinkedQueue is weakly consistent, so a submission queued
            // during a flush may or may not be reached in this pass.
            for (submission in offlineQueue) {
                try {
                    deliver(submission)
                } catch (e: IOException) {
                    // The failing submission stays in the queue and every later one waits behind
                    // it, which keeps the submissions in order for the next flush.
                    return@launch
                } catch (e: Exception) {
                    Log.w(TAG, "Queued survey submission rejected: ${e.message}")
                }
                // A submission is removed both after it is delivered and after the backend rejects
                // it, so a rejected submission is never retried.
                offlineQueue.remove(submission)
            }
        }
    }

    fun hasCompletedSurvey(surveyId: String): Boolean = surveyId in completed

    fun cleanup() {
        // Cancels work in progress but keeps the scope usable for later presents. The offline
        // queue, completed, and the armed identity survive, and no handler callback fires.
        scope.coroutineContext.cancelChildren()
        dialog?.dismiss()
        dialog = null
        showing = null
        triggers.clear()
    }

    private companion object {
        const val TAG = "SurveyPresenter"
        const val PLATFORM = "android"
    }
}
