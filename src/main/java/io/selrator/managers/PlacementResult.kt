/*
 * Closed set of placement outcomes, where Purchased carries a product id and Error carries its
 * exception.
 */
package io.selrator.managers

sealed class PlacementResult {
    object Entitled : PlacementResult()
    data class Purchased(val productId: String) : PlacementResult()
    object Dismissed : PlacementResult()
    object Restored : PlacementResult()
    data class Error(val exception: Exception) : PlacementResult()
}
