/*
 * Maps loose package-type strings onto a fixed set of billing periods, with CUSTOM as the
 * catch-all for anything unrecognised.
 */
package io.selrator.core.models

enum class PackageType {
    WEEKLY,
    MONTHLY,
    TWO_MONTH,
    THREE_MONTH,
    SIX_MONTH,
    ANNUAL,
    LIFETIME,
    CUSTOM;

    companion object {
        fun fromString(value: String?): PackageType {
            // Lowercasing makes matching case-insensitive, so "Monthly" gives MONTHLY; whitespace
            // is not trimmed, and null stays null and falls to CUSTOM.
            val normalized = value
                ?.lowercase()

            return when (normalized) {
                "weekly", "\$rc_weekly" -> WEEKLY
                "monthly", "\$rc_monthly" -> MONTHLY
                "two_month", "\$rc_two_month" -> TWO_MONTH
                "three_month", "\$rc_three_month" -> THREE_MONTH
                "six_month", "\$rc_six_month" -> SIX_MONTH
                "annual", "\$rc_annual", "yearly" -> ANNUAL
                "lifetime", "\$rc_lifetime" -> LIFETIME
                else -> CUSTOM
            }
        }
    }
}
