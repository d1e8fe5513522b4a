/*
 * Gates each third-party identifier on data processing consent before forwarding it to the
 * customer manager as a one-entry attribution map. Every setter runs the same two steps in order.
 * First comes the consent check, whose failure ends the call early. Then comes the attribution
 * call, whose Result is returned unchanged. No state is kept here, and the object only supplies
 * static entry points.
 */
package io.selrator.core

import kotlin.jvm.JvmStatic

object SelraTor {

    // =========================================================================
    // Attribution Setters - SelraTor method: set<Vendor>ID
    // Each setter checks data processing consent first and returns its failure
    // if consent is missing; otherwise it passes the vendor identifier to the
    // customer manager as attribution.
    // =========================================================================

    /**
     * Set the Branch ID for attribution tracking.
     * Sent as attribution under the key branchId.
     */
    @JvmStatic
    suspend fun setBranchId(id: String): Result<Unit> {
        // onFailure is inline, so this return leaves setBranchId itself, rewrapping the same
        // throwable, and the container and customer manager are then never touched. The method's
        // own name is passed to the consent check as its argument.
        requireConsentResult("setBranchId").onFailure { return Result.failure(it) }
        // mapOf builds a map with exactly one entry, so each call sends only this vendor's key,
        // and an empty id string is passed through without any check.
        return requireContainer().customerManager.setAttribution(mapOf("branchId" to id))
    }

    /**
     * Set the mParticle ID for attribution tracking.
     * Sent as attribution under the key mparticleId.
     */
    @JvmStatic
    suspend fun setMparticleID(id: String): Result<Unit> {
        requireConsentResult("setMparticleID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("mparticleId" to id))
    }

    /**
     * Set the Kochava Device ID for attribution tracking.
     * Sent as attribution under the key kochavaId.
     */
    @JvmStatic
    suspend fun setKochavaDeviceID(id: String): Result<Unit> {
        requireConsentResult("setKochavaDeviceID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("kochavaId" to id))
    }

    /**
     * Set the Tenjin Analytics Installation ID for attribution tracking.
     * Sent as attribution under the key tenjinId.
     */
    @JvmStatic
    suspend fun setTenjinAnalyticsInstallationID(id: String): Result<Unit> {
        // Same early exit as the other setters, only wrapped across two lines.
        requireConsentResult("setTenjinAnalyticsInstallationID")
            .onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("tenjinId" to id))
    }

    /**
     * Set the Iterable User ID for attribution tracking.
     * Sent as attribution under the key iterableId.
     */
    @JvmStatic
    suspend fun setIterableUserID(id: String): Result<Unit> {
        requireConsentResult("setIterableUserID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("iterableId" to id))
    }

    /**
     * Set the Segment Anonymous ID for attribution tracking.
     * Sent as attribution under the key segmentId.
     */
    @JvmStatic
    suspend fun setSegmentAnonymousID(id: String): Result<Unit> {
        requireConsentResult("setSegmentAnonymousID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("segmentId" to id))
    }

    /**
     * Set the Singular Install ID for attribution tracking.
     * Sent as attribution under the key singularId.
     */
    @JvmStatic
    suspend fun setSingularInstallID(id: String): Result<Unit> {
        requireConsentResult("setSingularInstallID").onFailure { return Result.failure(it) }
        return requireContainer().customerManager.setAttribution(mapOf("singularId" to id))
    }

    /**
     * Set the Amplitude User ID for attribution tracking.
     * Sent as attribution under the key amplitudeUserId.
     */
    @JvmStatic
    suspend fun setAmplitudeUserID(id: String): Result<Unit> {
        requireConsentResult("setAmplitudeUserID").onFailure { return Result.failure(it) }
        // The key is spelled amplitudeUserId rather than following the method name, and changing
        // any of these key strings changes what the customer manager receives.
        return requireContainer().customerManager.setAttribution(mapOf("amplitudeUserId" to id))
    }
}
