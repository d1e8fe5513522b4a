/*
 * Maps replacement modes to integer billing values; use billingMode, not ordinal, since
 * declaration order differs.
 */
package io.selrator.core.models

/** Google Play subscription replacement modes with their billing mode values. */
enum class GoogleReplacementMode(val billingMode: Int) {
    DEFERRED(6),
    IMMEDIATE_WITH_TIME_PRORATION(1),
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE(2),
    IMMEDIATE_AND_CHARGE_FULL_PRICE(5),
    WITHOUT_PRORATION(3)
}
