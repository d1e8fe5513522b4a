/*
 * Declares one callback for each action or lifecycle event, with no default bodies, so an
 * implementation must supply every method. Nullable parameters mark values that may be absent, and
 * each implementation must handle them.
 */
package io.selrator.generated

interface ActionHandler {
    fun onPurchase(productIdentifier: String?, packageId: String?, offeringId: String?, metadata: Map<String, Any?>?)
    fun onRestore()
    fun onClose()
    fun onOpenUrl(url: String, external: Boolean?)
    fun onOpenTerms()
    fun onOpenPrivacy()
    fun onDeeplink(url: String)
    fun onShowPaywall(paywallId: String)
    fun onShowSurvey(surveyId: String)
    fun onShare(title: String?, text: String?, url: String?)
    fun onCopyToClipboard(text: String)
    fun onCustomEvent(eventId: String, metadata: Map<String, Any?>?)
    fun onTrack(eventName: String, properties: Map<String, Any?>?)
    /**
     * Both the new and the previous value may be null, so null alone does not show whether a key
     * was cleared or newly set.
     */
    fun onStateChanged(key: String, value: Any?, previousValue: Any?)
    fun onReady(version: String?, protocolVersion: Double?, metadata: Map<String, Any?>?)
    fun onError(code: String, message: String, details: Map<String, Any?>?)
    fun onJourneyNext(stepIndex: Int?)
    fun onJourneyPrevious(stepIndex: Int?)
    fun onSetSelected(targetComponentId: String, selectionAction: String?)
    fun onOAuth(provider: String)
    fun onManageSubscription()
    fun onRequestRefund(productIdentifier: String?)
    /**
     * Only the target product is required here, and the same holds for downgrades.
     */
    fun onUpgradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String)
    fun onDowngradeSubscription(currentProductIdentifier: String?, newProductIdentifier: String)
    fun onExecuteAction(paywallId: String?, componentId: String, actionType: String, idempotencyKey: String?, metadata: Map<String, Any?>?)
    /**
     * Unlike the other metadata maps, params is non-null, so callers pass at least an empty map.
     */
    fun onServerRoutedAction(actionId: String, params: Map<String, Any?>)
}
