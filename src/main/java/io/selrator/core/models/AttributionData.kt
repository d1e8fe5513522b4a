/*
 * Holds optional campaign attribution details, identifiers from other SDKs and a push token as one
 * serializable value; each field defaults to null, so callers fill in only what they know.
 */
package io.selrator.core.models

import kotlinx.serialization.Serializable

/**
 * Under default kotlinx settings, null properties left at their defaults are omitted when
 * encoding, and missing keys decode back to null.
 */
@Serializable
data class AttributionData(
    // Campaign data
    val network: String? = null,
    val campaign: String? = null,
    val mediaSource: String? = null,
    val adGroup: String? = null,
    val creative: String? = null,

    // Third-party SDK identifiers and push token
    val adjustId: String? = null,
    val appsflyerId: String? = null,
    val firebaseAppInstanceId: String? = null,
    val branchId: String? = null,
    val mparticleId: String? = null,
    val onesignalId: String? = null,
    val cleverTapId: String? = null,
    val mixpanelDistinctId: String? = null,
    val fbAnonymousId: String? = null,
    val airshipChannelId: String? = null,
    val moEngageAnonymousId: String? = null,
    val kochavaId: String? = null,
    val tenjinId: String? = null,
    val iterableId: String? = null,
    val segmentId: String? = null,
    val pushToken: String? = null
)
