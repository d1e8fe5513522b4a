package io.selrator.core.models

/** App Store specific settings */
data class AppStoreIntegration(
    val showIntroPrice: OfferDisplayMode = OfferDisplayMode.AUTOMATIC,
    val showFreeTrial: OfferDisplayMode = OfferDisplayMode.AUTOMATIC,
    val autoSelectBestOffer: Boolean = false,
    val promoOfferIdentifier: String? = null,
    val introEligibilityOverride: IntroEligibilityOverride = IntroEligibilityOverride.AUTOMATIC,
    val audienceEligibilityRules: List<AudienceEligibilityRule>? = null,
)
