/*
 * Closed set of outcomes: three stateless singletons plus two data cases carrying a reason or
 * message string.
 */
package io.selrator.core

sealed class PresentationResult {
    object Paywall : PresentationResult()
    object UserSubscribed : PresentationResult()
    data class NoPaywall(val reason: String) : PresentationResult()
    object Holdout : PresentationResult()
    data class Error(val message: String) : PresentationResult()
}
