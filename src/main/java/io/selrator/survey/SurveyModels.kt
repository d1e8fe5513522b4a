/*
 * The survey module's wire models, decoded from and encoded to the backend's JSON under the same
 * names, plus the two seams the host library fills: HTTP and a disk cache.
 */
package io.selrator.survey

import kotlinx.serialization.Serializable

/** A survey: its questions, each with its choices, or none for a free-text question. */
@Serializable
data class SurveyConfig(
    val id: String,
    val name: String = "",
    val questions: List<Question> = emptyList(),
    val trigger_events: List<String> = emptyList()
) {
    /** type is "single_choice" (the default), "multiple_choice" or "text". */
    @Serializable
    data class Question(val id: String, val text: String, val type: String = "single_choice", val options: List<Option> = emptyList())

    @Serializable
    data class Option(val id: String, val label: String)
}

/** One question's answer: the chosen option ids, or the text typed. */
@Serializable
data class SurveyAnswer(val question_id: String, val option_ids: List<String> = emptyList(), val text: String? = null)

/** The backend's reply to start, submit and abandon: the respondent the call concerns. */
@Serializable
data class SurveySubmitResult(val respondent_id: String, val status: String = "")

/** A survey available to a user, with the app events that show it. */
@Serializable
data class SurveyListItem(val id: String, val name: String = "", val trigger_events: List<String> = emptyList())

/** Sends one JSON body to a backend endpoint and returns the reply text; throws on failure. */
interface SurveyHttpClient {
    suspend fun postRaw(endpoint: String, body: String): String
}

/** Raw survey JSON kept across launches, keyed by survey id. */
interface SurveyDiskCache {
    fun get(surveyId: String): String?
    fun set(surveyId: String, json: String)
    fun clear()
}

/** Callbacks of one presentation; each is optional. */
class SurveyPresentationHandler(
    val onPresent: ((surveyId: String) -> Unit)? = null,
    val onDismiss: ((surveyId: String) -> Unit)? = null,
    val onComplete: ((surveyId: String, result: SurveySubmitResult) -> Unit)? = null,
    val onError: ((error: Exception) -> Unit)? = null,
    val onAnswerChanged: ((answer: SurveyAnswer) -> Unit)? = null
)
