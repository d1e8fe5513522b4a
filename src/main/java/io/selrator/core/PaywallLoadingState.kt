/*
 * Three loading states, passed to PaywallPresentationHandler's onLoadingStateChange callback.
 */
package io.selrator.core

enum class PaywallLoadingState { LOADING, READY, FAILED }
