/*
 * Checks a loosely typed App Store integration map and turns it into a fixed map of six keys, or
 * returns null if any present field has the wrong type or a disallowed enum value. Three fields go
 * through decodeEnum; the other three are checked by type only. Absent fields are kept as null
 * keys.
 */
package io.selrator.core.decode

object AppStoreIntegrationDecoder {
    private val VALID_OFFER_DISPLAY = setOf("automatic", "always", "never")
    private val VALID_INTRO_ELIGIBILITY = setOf("automatic", "alwaysEligible", "alwaysIneligible")

    fun parseAppStoreIntegration(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<String, Any?> ?: return null
        val sip = decodeEnum(dict["showIntroPrice"], VALID_OFFER_DISPLAY)
        if (sip.invalid) return null
        val sft = decodeEnum(dict["showFreeTrial"], VALID_OFFER_DISPLAY)
        if (sft.invalid) return null
        val ieo = decodeEnum(dict["introEligibilityOverride"], VALID_INTRO_ELIGIBILITY)
        if (ieo.invalid) return null

        val asbRaw = dict["autoSelectBestOffer"]
        // The elvis return exits parseAppStoreIntegration, so a non-Boolean value rejects the
        // whole input.
        val autoSelectBestOffer: Boolean? =
            if (asbRaw == null) null else (asbRaw as? Boolean ?: return null)
        val poiRaw = dict["promoOfferIdentifier"]
        val promoOfferIdentifier: String? =
            if (poiRaw == null) null else (poiRaw as? String ?: return null)
        val aerRaw = dict["audienceEligibilityRules"]
        val audienceEligibilityRules: List<*>? =
            if (aerRaw == null) null else (aerRaw as? List<*> ?: return null)

        return mapOf(
            "showIntroPrice" to sip.value,
            "showFreeTrial" to sft.value,
            "autoSelectBestOffer" to autoSelectBestOffer,
            "promoOfferIdentifier" to promoOfferIdentifier,
            "introEligibilityOverride" to ieo.value,
            "audienceEligibilityRules" to audienceEligibilityRules,
        )
    }

    private data class EnumResult(val invalid: Boolean, val value: String?)

    private fun decodeEnum(raw: Any?, valid: Set<String>): EnumResult {
        if (raw == null) return EnumResult(false, null)
        val s = raw as? String ?: return EnumResult(true, null)
        /**
         * Matching is exact and case-sensitive, so "Always" is rejected.
         */
        if (s !in valid) return EnumResult(true, null)
        return EnumResult(false, s)
    }
}
