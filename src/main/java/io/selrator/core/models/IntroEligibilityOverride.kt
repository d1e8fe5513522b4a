/*
 * Gson reads and writes each constant by its SerializedName string, not its Kotlin name.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName

enum class IntroEligibilityOverride {
    @SerializedName("automatic") AUTOMATIC,
    @SerializedName("alwaysEligible") ALWAYS_ELIGIBLE,
    @SerializedName("alwaysIneligible") ALWAYS_INELIGIBLE
}
