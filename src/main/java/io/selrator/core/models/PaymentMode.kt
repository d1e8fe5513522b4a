/*
 * Declares three fixed payment modes with no extra data or parsing logic.
 */
package io.selrator.core.models

enum class PaymentMode {
    FREE_TRIAL,
    PAY_UP_FRONT,
    PAY_AS_YOU_GO,
}
