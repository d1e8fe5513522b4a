/*
 * Describes an introductory offer and derives the free-trial length and its label from the period
 * and the number of periods.
 */
package io.selrator.core.models

data class IntroductoryOffer(
    val price: Double,
    val priceString: String,
    val period: SubscriptionPeriod,
    val numberOfPeriods: Int,
    val paymentMode: PaymentMode
) {
    /**
     * This is non-zero only for free trials, e.g. 7 totalDays times 2 periods gives 14.
     */
    val freeTrialDays: Int
        get() = if (paymentMode == PaymentMode.FREE_TRIAL) period.totalDays * numberOfPeriods else 0

    fun trialDisplayString(): String {
        if (paymentMode != PaymentMode.FREE_TRIAL) return ""
        val days = freeTrialDays
        // 14 and 30 days read as weeks or months; other counts read "N-day".
        return when (days) {
            1 -> "1-day free trial"
            7 -> "7-day free trial"
            14 -> "2-week free trial"
            30 -> "1-month free trial"
            else -> "$days-day free trial"
        }
    }
}
