/*
 * Web checkout URL plus its redemption token; the session and pending-checkout IDs may be null.
 */
package io.selrator.core

data class App2WebCheckoutResult(
    val checkoutUrl: String,
    val redemptionToken: String,
    val sessionId: String?,
    val pendingCheckoutId: String?,
)
