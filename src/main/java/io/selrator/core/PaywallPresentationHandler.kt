package io.selrator.core

/**
 * Optional callbacks that let you hook into the paywall presentation lifecycle.
 */
class PaywallPresentationHandler(
    val onPresent: ((String) -> Unit)? = null,
    val onDismiss: ((String) -> Unit)? = null,
    val onError: ((Exception) -> Unit)? = null,
    val onSkip: ((SkipReason) -> Unit)? = null,
    val onPurchaseSuccess: ((String) -> PostPurchaseBehavior)? = null,
    val onFinish: ((String, Boolean) -> Boolean)? = null,
    val onLoadingStateChange: ((PaywallLoadingState) -> Unit)? = null,
)
