/*
 * Wraps the survey module's manager behind the app-facing API. It uses the library's ApiClient for
 * HTTP and, when one exists, the library's cache manager for disk caching. Every survey call goes
 * unchanged to one module instance built at construction. Only dismissSurvey stays local and emits
 * a bus event.
 */
package io.selrator.core.survey

import io.selrator.core.SelraTor
import io.selrator.core.SelraTorEventBus
import io.selrator.managers.ApiClient
import io.selrator.survey.SurveyAnswer
import io.selrator.survey.SurveyConfig
import io.selrator.survey.SurveyHttpClient
import io.selrator.survey.SurveyListItem
import io.selrator.survey.SurveyManager as SurveyManagerModule
import io.selrator.survey.SurveySubmitResult
import org.json.JSONObject

/**
 * Delegate to survey module's SurveyManager.
 */
class SurveyManager(
    selraTorClient: ApiClient,
    cacheTtlMs: Long = 300_000L
) {
    private val httpClient = object : SurveyHttpClient {
        override suspend fun postRaw(endpoint: String, body: String): String {
            // JSONObject throws if the body is not valid JSON, so a malformed body fails the call
            // before edgeFunctionPost is reached.
            val json = JSONObject(body)
            return selraTorClient.edgeFunctionPost(endpoint, json)
        }
    }

    /**
     * This is read once at construction: if the library has no cache manager at that moment, the
     * module runs without a disk cache for this instance's whole lifetime.
     */
    private val diskCache = SelraTor.getCacheManager()?.let { CacheManagerDiskCacheAdapter(it) }

    /**
     * The default TTL of 300_000 ms is five minutes. This is internal so SurveyPresenter can hand
     * this same module instance to its own delegate.
     */
    internal val delegate = SurveyManagerModule(httpClient, cacheTtlMs = cacheTtlMs, diskCache = diskCache)

    suspend fun fetchSurvey(surveyId: String, customerId: String? = null, anonymousId: String? = null): SurveyConfig =
        delegate.fetchSurvey(surveyId, customerId, anonymousId)

    suspend fun startSurvey(surveyId: String, customerId: String? = null, anonymousId: String? = null, platform: String = "android"): SurveySubmitResult =
        delegate.startSurvey(surveyId, customerId, anonymousId, platform)

    suspend fun abandonSurvey(surveyId: String, respondentId: String): SurveySubmitResult =
        delegate.abandonSurvey(surveyId, respondentId)

    suspend fun submitSurvey(
        surveyId: String,
        answers: List<SurveyAnswer>,
        customerId: String? = null,
        anonymousId: String? = null,
        platform: String = "android",
        customVariables: Map<String, String>? = null,
        respondentId: String? = null
    ): SurveySubmitResult = delegate.submitSurvey(surveyId, answers, customerId, anonymousId, platform, customVariables, respondentId)

    /**
     * This never reaches the module or the server; it only emits survey_dismissed with the given
     * id.
     */
    fun dismissSurvey(surveyId: String) {
        SelraTorEventBus.emit("survey_dismissed", mapOf("survey_id" to surveyId))
    }

    suspend fun trackEvent(eventName: String, surveyId: String, properties: Map<String, Any>? = null) {
        delegate.trackEvent(eventName, surveyId, properties)
    }

    fun clearCache() {
        delegate.clearCache()
    }

    suspend fun listAvailableSurveys(customerId: String? = null, anonymousId: String? = null): List<SurveyListItem> =
        delegate.listAvailableSurveys(customerId, anonymousId)
}
