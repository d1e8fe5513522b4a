/*
 * Pairs an audience id with an intro-eligibility override, defaulting to AUTOMATIC.
 */
package io.selrator.core.models

data class AudienceEligibilityRule(
    val audienceId: String,
    val override: IntroEligibilityOverride = IntroEligibilityOverride.AUTOMATIC,
)
