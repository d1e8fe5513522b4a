/*
 * The units in which a SubscriptionPeriod's value is counted.
 */
package io.selrator.core.models

enum class SubscriptionPeriodUnit {
    DAY,
    WEEK,
    MONTH,
    YEAR
}
