/*
 * Adapts the main library's survey cache to the survey module's disk-cache interface, forwarding
 * get, set and clear unchanged.
 */
package io.selrator.core.survey

import io.selrator.core.SelraTor
import io.selrator.survey.SurveyDiskCache

/**
 * Bridges the main library's [SelraTor.CacheManagerInterface] to the survey module's [SurveyDiskCache] interface.
 */
internal class CacheManagerDiskCacheAdapter(
    private val cacheManager: SelraTor.CacheManagerInterface
) : SurveyDiskCache {

    override fun get(surveyId: String): String? =
        cacheManager.getCachedSurvey(surveyId)

    /**
     * Stores the raw survey JSON text keyed by survey id; no parsing happens here.
     */
    override fun set(surveyId: String, json: String) =
        cacheManager.cacheSurvey(surveyId, json)

    override fun clear() =
        cacheManager.clearSurveyCaches()
}
