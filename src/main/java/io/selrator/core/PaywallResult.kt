/*
 * Closed set of paywall outcomes, so a `when` over it needs no else branch.
 */
package io.selrator.core

sealed class PaywallResult {
    data class Purchased(val productId: String) : PaywallResult()
    object Restored : PaywallResult()
    object Dismissed : PaywallResult()
    data class Error(val error: Exception) : PaywallResult()
}
