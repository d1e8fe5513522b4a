package io.selrator.core

import io.selrator.core.models.CustomerInfo
import io.selrator.core.models.PaywallInfo

// Delegate interface for receiving billing events.
interface SelraTorDelegate {
    /** Called when a paywall view is presented */
    fun onPaywallPresented(paywallId: String) {}

    /** Called when a paywall dismiss event occurs */
    fun onPaywallDismissed(paywallId: String) {}

    /** Called when a paywall is skipped */
    fun onPaywallSkipped(paywallId: String, reason: SkipReason) {}

    /** Called before a paywall is presented */
    fun willPresentPaywall(info: PaywallInfo) {}

    /** Called after a paywall is presented */
    fun didPresentPaywall(info: PaywallInfo) {}

    /** Called before a paywall is dismissed */
    fun willDismissPaywall(info: PaywallInfo) {}

    /** Called after a paywall is dismissed */
    fun didDismissPaywall(info: PaywallInfo) {}

    /** Called when a custom paywall action occurs */
    fun handleCustomPaywallAction(name: String) {}

    /** Called when a paywall opens an external URL */
    fun paywallWillOpenURL(url: String) {}

    /** Called when a paywall opens a deep link */
    fun paywallWillOpenDeepLink(url: String) {}

    /** Called on log events */
    fun handleLog(
        level: SelraTorLogLevel,
        scope: String,
        message: String,
        info: Map<String, Any>?,
        error: Throwable?,
    ) {}

    /** Called when user attributes change */
    fun userAttributesDidChange(newAttributes: Map<String, Any>) {}

    /** Called when a purchase flow begins */
    fun onPurchaseStarted(productId: String) {}

    /** Called when a purchase completes successfully */
    fun onPurchaseCompleted(productId: String, transaction: TransactionInfo?) {}

    /** Called when a purchase fails */
    fun onPurchaseFailed(productId: String, error: SelraTorError) {}

    /** Called when a purchase is cancelled by the user */
    fun onPurchaseCancelled(productId: String) {}

    /** Called when a purchase is deferred, awaiting approval */
    fun onPurchaseDeferred(productId: String) {}

    /** Called when a restore operation completes */
    fun onRestoreCompleted(result: RestoreResult) {}

    /** Called when subscription status changes */
    fun onSubscriptionStatusChanged(newStatus: SubscriptionStatus) {}

    /** Called when customer info is updated */
    fun onCustomerInfoUpdated(customerInfo: CustomerInfo) {}

    /** Called before redeeming a link */
    fun onWillRedeemLink(token: String) {}

    /** Called after redeeming a link */
    fun onDidRedeemLink(outcome: RedemptionOutcome) {}

    /** Called when a SelraTor event is received */
    fun handleSelraTorEvent(event: SelraTorEvent) {}

    /** Called when user opens subscription management */
    fun onManageSubscriptionsOpened() {}

    /** Called when user initiates a refund request */
    fun onRequestRefundStarted(productId: String?) {}

    /** Called when upgrade flow begins */
    fun onUpgradeSubscriptionStarted(currentProductId: String?, newProductId: String) {}

    /** Called when upgrade completes */
    fun onUpgradeSubscriptionCompleted(currentProductId: String?, newProductId: String, transaction: TransactionInfo?) {}

    /** Called when upgrade fails */
    fun onUpgradeSubscriptionFailed(currentProductId: String?, newProductId: String, error: SelraTorError) {}

    /** Called when downgrade flow begins */
    fun onDowngradeSubscriptionStarted(currentProductId: String?, newProductId: String) {}

    /** Called when downgrade completes */
    fun onDowngradeSubscriptionCompleted(currentProductId: String?, newProductId: String, transaction: TransactionInfo?) {}

    /** Called when downgrade fails */
    fun onDowngradeSubscriptionFailed(currentProductId: String?, newProductId: String, error: SelraTorError) {}

    /** Called when an analytics event is tracked */
    fun onAnalyticsEvent(event: SelraTorAnalyticsEvent) {}
}
