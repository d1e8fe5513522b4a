/*
 * Tags the origin a purchase is attributed to; the constants carry no data or behaviour.
 */
package io.selrator.managers

/**
 * How a purchase came to SelraTor.
 */
enum class PurchaseSource {
    INTERNAL,
    EXTERNAL,
    OBSERVED,
}
