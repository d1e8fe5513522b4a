/*
 * Implements every ActionHandler callback as an empty body, so each call is accepted and ignored.
 * The class is open and its overrides stay open, so a subclass can replace just the callbacks it
 * needs and keep no-op behaviour for the rest.
 */
package io.selrator.generated

open class DefaultActionHandler : ActionHandler {
    /**
     * Every argument is nullable, so an override must handle a purchase without product, package
     * or offering identifiers.
     */
    override fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>?) {}
    override fun onRestore() {}
    override fun onClose() {}
    override fun onOpenUrl(url: String, external: Boolean?) {}
    override fun onOpenTerms() {}
    override fun onOpenPrivacy() {}
    override fun onDeeplink(url: String) {}
    override fun onShowPaywall(paywallId: String) {}
    override fun onShowSurvey(surveyId: String) {}
    override fun onShare(title: String?, text: String?, url: String?) {}
    override fun onCopyToClipboard(text: String) {}
    override fun onCustomEvent(eventId: String, metadata: Map<String, Any?>?) {}
    override fun onTrack(eventName: String, properties: Map<String, Any?>?) {}
    /**
     * No state is kept here; an override receives previousValue directly rather than tracking it.
     */
    override fun onStateChanged(key: String, value: Any?, previousValue: Any?) {}
    override fun onReady(version: String?, protocolVersion: Double?, metadata: Map<String, Any?>?) {}
    override fun onError(code: String, message: String, details: Map<String, Any?>?) {}
    override fun onJourneyNext(stepIndex: Int?) {}
    override fun onJourneyPrevious(stepIndex: Int?) {}
    override fun onSetSelected(targetComponentId: String, selectionAction: String?) {}
    override fun onOAuth(provider: String) {}
    override fun onManageSubscription() {}
    override fun onRequestRefund(productIdentifier: String?) {}
    override fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {}
    override fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String) {}
    /**
     * Only componentId and actionType are non-null.
     */
    override fun onExecuteAction(paywallId: String?, componentId: String, actionType: String, idempotencyKey: String?, metadata: Map<String, Any?>?) {}
    /**
     * Here params is non-null, so an override can read it without a null check.
     */
    override fun onServerRoutedAction(actionId: String, params: Map<String, Any?>) {}
}
