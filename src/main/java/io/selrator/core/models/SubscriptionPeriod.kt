/*
 * Stores a subscription length as a count plus a unit, and renders it as approximate days, English
 * text, a price suffix or an ISO 8601 duration. fromIso8601 parses the single-unit form that
 * toIso8601 emits, so 2 WEEK becomes "P2W" and parses back.
 */
package io.selrator.core.models

data class SubscriptionPeriod(
    val value: Int,
    val unit: SubscriptionPeriodUnit
) {
    /**
     * Months count as 30 days and years as 365, so 3 MONTH gives 90 days. These are
     * approximations, not calendar spans.
     */
    val totalDays: Int
        get() = when (unit) {
            SubscriptionPeriodUnit.DAY -> value
            SubscriptionPeriodUnit.WEEK -> value * 7
            SubscriptionPeriodUnit.MONTH -> value * 30
            SubscriptionPeriodUnit.YEAR -> value * 365
        }

    fun toDisplayString(): String {
        val unitStr = when (unit) {
            // The singular is used only when value is exactly 1, so 0 gives "0 days".
            SubscriptionPeriodUnit.DAY -> if (value == 1) "day" else "days"
            SubscriptionPeriodUnit.WEEK -> if (value == 1) "week" else "weeks"
            SubscriptionPeriodUnit.MONTH -> if (value == 1) "month" else "months"
            SubscriptionPeriodUnit.YEAR -> if (value == 1) "year" else "years"
        }
        return "$value $unitStr"
    }

    /**
     * Ignores value, so 3 MONTH still yields "/mo".
     */
    fun toShortString(): String = when (unit) {
        SubscriptionPeriodUnit.DAY -> "/day"
        SubscriptionPeriodUnit.WEEK -> "/wk"
        SubscriptionPeriodUnit.MONTH -> "/mo"
        SubscriptionPeriodUnit.YEAR -> "/yr"
    }

    fun toIso8601(): String {
        val unitChar = when (unit) {
            SubscriptionPeriodUnit.DAY -> "D"
            SubscriptionPeriodUnit.WEEK -> "W"
            SubscriptionPeriodUnit.MONTH -> "M"
            SubscriptionPeriodUnit.YEAR -> "Y"
        }
        return "P$value$unitChar"
    }

    companion object {
        fun fromIso8601(duration: String?): SubscriptionPeriod? {
            if (duration.isNullOrEmpty()) return null

            // find matches the first occurrence anywhere in the string, so "P1Y2M" parses as 1
            // YEAR.
            val pattern = Regex("""P(\d+)([DWMY])""")
            val match = pattern.find(duration) ?: return null

            // A digit run too large for Int makes toIntOrNull fail, so the result is null.
            val value = match.groupValues[1].toIntOrNull() ?: return null
            val unit = when (match.groupValues[2]) {
                "D" -> SubscriptionPeriodUnit.DAY
                "W" -> SubscriptionPeriodUnit.WEEK
                "M" -> SubscriptionPeriodUnit.MONTH
                "Y" -> SubscriptionPeriodUnit.YEAR
                else -> return null
            }

            return SubscriptionPeriod(value, unit)
        }
    }
}
