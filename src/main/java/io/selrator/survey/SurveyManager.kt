/*
 * The survey module's backend client. Each call is one JSON POST through SurveyHttpClient.postRaw.
 * Survey configs are cached for cacheTtlMs in memory and, with a cached_at stamp, on the disk
 * cache; when the backend can't be reached a stale disk copy is served.
 */
package io.selrator.survey

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetched configs are cached in memory and on disk; the start, abandon, submit, event and list
 * calls always go to the network and their replies are never cached.
 */
class SurveyManager(
    private val httpClient: SurveyHttpClient,
    private val cacheTtlMs: Long = 300_000L,
    private val diskCache: SurveyDiskCache? = null
) {
    /**
     * ignoreUnknownKeys lets replies carry fields the models don't declare, such as the cached_at
     * stamp that fetchSurvey adds before caching a reply.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Keyed by survey id. Each entry pairs the cached_at stamp of the JSON it was decoded from
     * with the decoded config, so freshness counts from when the backend answered, not from when
     * the entry was stored.
     */
    private val memoryCache = ConcurrentHashMap<String, Pair<Long, SurveyConfig>>()

    suspend fun fetchSurvey(surveyId: String, customerId: String?, anonymousId: String?): SurveyConfig {
        val now = System.currentTimeMillis()
        // A fresh memory hit returns without touching disk or network. With the default 300_000
        // ms, an entry stamped at 1_000 is served while now is below 301_000.
        memoryCache[surveyId]?.let { (at, config) -> if (now - at < cacheTtlMs) return config }
        // Disk text that doesn't parse becomes null and counts as a miss, not an error.
        val cached = diskCache?.get(surveyId)?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A disk copy with no cached_at reads as 0, so it counts as stale whenever now is at least
        // cacheTtlMs.
        if (cached != null && now - cached.optLong(CACHED_AT) < cacheTtlMs) return remember(surveyId, cached)
        val reply = try {
            JSONObject(post("fetch-survey", "survey_id" to surveyId, "customer_id" to customerId, "anonymous_id" to anonymousId))
        } catch (e: IOException) {
            // Only an IOException falls back. A stale disk copy is served, and its old stamp goes
            // into memory, so the next call tries the network again. With no disk copy, the same
            // IOException is rethrown. Other exceptions, such as a JSON error in the reply,
            // propagate.
            return remember(surveyId, cached ?: throw e)
        }
        // The stamp is added before the disk write so that a later launch can judge the copy's
        // age.
        reply.put(CACHED_AT, now)
        diskCache?.set(surveyId, reply.toString())
        return remember(surveyId, reply)
    }

    /**
     * respondent_id has no default in SurveySubmitResult, so a reply without it makes decoding
     * throw.
     */
    suspend fun startSurvey(surveyId: String, customerId: String?, anonymousId: String?, platform: String): SurveySubmitResult =
        json.decodeFromString(post("start-survey", "survey_id" to surveyId, "customer_id" to customerId, "anonymous_id" to anonymousId, "platform" to platform))

    suspend fun abandonSurvey(surveyId: String, respondentId: String): SurveySubmitResult =
        json.decodeFromString(post("abandon-survey", "survey_id" to surveyId, "respondent_id" to respondentId))

    suspend fun submitSurvey(
        surveyId: String,
        answers: List<SurveyAnswer>,
        customerId: String?,
        anonymousId: String?,
        platform: String,
        customVariables: Map<String, String>?,
        respondentId: String?
    ): SurveySubmitResult = json.decodeFromString(post(
        "submit-survey", "survey_id" to surveyId, "answers" to JSONArray(json.encodeToString(answers)),
        "customer_id" to customerId, "anonymous_id" to anonymousId, "platform" to platform,
        "custom_variables" to customVariables, "respondent_id" to respondentId
    ))

    /**
     * The reply body is ignored; only a thrown failure reaches the caller.
     */
    suspend fun trackEvent(eventName: String, surveyId: String, properties: Map<String, Any>?) {
        post("track-survey-event", "event_name" to eventName, "survey_id" to surveyId, "properties" to properties)
    }

    /**
     * After this, the next fetchSurvey goes to the network.
     */
    fun clearCache() {
        memoryCache.clear()
        diskCache?.clear()
    }

    /** Surveys the user has not completed yet. */
    suspend fun listAvailableSurveys(customerId: String?, anonymousId: String?): List<SurveyListItem> {
        // getJSONArray throws if the reply has no "surveys" array.
        val reply = JSONObject(post("list-surveys", "customer_id" to customerId, "anonymous_id" to anonymousId))
        return json.decodeFromString(reply.getJSONArray("surveys").toString())
    }

    private fun remember(surveyId: String, source: JSONObject): SurveyConfig {
        val config = json.decodeFromString<SurveyConfig>(source.toString())
        // The stamp comes from the source JSON, so an entry built from a stale disk copy is
        // already expired in memory.
        memoryCache[surveyId] = source.optLong(CACHED_AT) to config
        return config
    }

    /** Null fields are left out; maps and lists become JSON objects and arrays. */
    private suspend fun post(endpoint: String, vararg fields: Pair<String, Any?>): String {
        val body = JSONObject()
        // A null value is skipped, so its key is absent rather than JSON null. JSONObject.wrap
        // turns maps and collections into JSON objects and arrays, and an already-built JSONArray
        // such as the answers passes through as it is.
        for ((key, value) in fields) if (value != null) body.put(key, JSONObject.wrap(value))
        return httpClient.postRaw(endpoint, body.toString())
    }

    private companion object {
        const val CACHED_AT = "cached_at"
    }
}
