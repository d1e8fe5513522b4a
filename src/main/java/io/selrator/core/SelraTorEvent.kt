/*
 * Defines the closed set of events the SDK emits, each subclass passing its fixed snake_case name
 * to the private constructor, so every `name` comes from this list. Payload-free events are
 * singleton objects, while the rest are data classes whose equality and `toString` come from their
 * fields. The paywall, product and web-view groups each pair a start, complete and fail case. A
 * `when` over `SelraTorEvent` can be exhaustive without an `else` branch.
 */
package io.selrator.core

import io.selrator.core.models.PaywallInfo

/**
 * Events emitted by the SDK, each carrying its event name.
 */
sealed class SelraTorEvent private constructor(val name: String) {

    /**
     * A single shared instance, so every use refers to the same object.
     */
    object AppInstall : SelraTorEvent("app_install")

    /** Start of the lifecycle */
    object AppOpen : SelraTorEvent("app_open")

    /** End of the lifecycle */
    object AppClose : SelraTorEvent("app_close")

    /**
     * Data-class equality means two opens with equal `PaywallInfo` values compare equal.
     */
    data class PaywallOpen(val info: PaywallInfo) : SelraTorEvent("paywall_open")

    /**
     * Carries the close reason beside the paywall it applies to.
     */
    data class PaywallClose(val info: PaywallInfo, val closeReason: PaywallCloseReason) : SelraTorEvent("paywall_close")

    /**
     * The `SkipReason` records why the paywall was not shown.
     */
    data class PaywallSkip(val info: PaywallInfo, val reason: SkipReason) : SelraTorEvent("paywall_skip")

    data class PaywallResponseLoadStart(val info: PaywallInfo) : SelraTorEvent("paywall_response_load_start")

    data class PaywallResponseLoadComplete(val info: PaywallInfo) : SelraTorEvent("paywall_response_load_complete")

    /**
     * Any `Exception` is accepted and kept as given.
     */
    data class PaywallResponseLoadFail(val info: PaywallInfo, val error: Exception) : SelraTorEvent("paywall_response_load_fail")

    /** Action taken from the paywall */
    data class CustomAction(val actionName: String, val info: PaywallInfo?) : SelraTorEvent("custom_action")

    /** Start of a purchase transaction */
    data class TransactionStart(val productId: String, val info: PaywallInfo?) : SelraTorEvent("transaction_start")

    /** Completed purchase transaction */
    data class TransactionComplete(val productId: String, val transaction: TransactionInfo?, val info: PaywallInfo?) : SelraTorEvent("transaction_complete")

    /** Failed purchase transaction */
    data class TransactionFail(val productId: String, val error: Exception, val info: PaywallInfo?) : SelraTorEvent("transaction_fail")

    /** When a transaction is abandoned */
    data class TransactionAbandon(val productId: String, val info: PaywallInfo?) : SelraTorEvent("transaction_abandon")

    /**
     * `info` is nullable, so a restore can be reported with no paywall attached.
     */
    data class TransactionRestore(val info: PaywallInfo?) : SelraTorEvent("transaction_restore")

    /**
     * Values in the map may be null.
     */
    data class UserAttributesDidChange(val attributes: Map<String, Any?>) : SelraTorEvent("user_attributes_did_change")

    data class IdentityDidChange(val appUserId: String) : SelraTorEvent("identity_did_change")

    /** Paywall web view */
    data class PaywallWebViewLoadStart(val info: PaywallInfo) : SelraTorEvent("paywall_webview_load_start")

    /**
     * Completes the web-view sequence begun by `PaywallWebViewLoadStart`.
     */
    data class PaywallWebViewLoadComplete(val info: PaywallInfo) : SelraTorEvent("paywall_webview_load_complete")

    data class PaywallWebViewLoadFail(val info: PaywallInfo, val error: Exception) : SelraTorEvent("paywall_webview_load_fail")

    /** Survey */
    data class SurveyResponse(val surveyId: String, val selectedOptionId: String?, val customResponse: String?) : SelraTorEvent("survey_response")

    /**
     * Holds only the survey id, with no selected option or custom text.
     */
    data class SurveyClose(val surveyId: String) : SelraTorEvent("survey_close")

    /** Subscription */
    data class SubscriptionStatusDidChange(val newStatus: SubscriptionStatus) : SelraTorEvent("subscription_status_did_change")

    /** Product load */
    data class PaywallProductsLoadStart(val info: PaywallInfo) : SelraTorEvent("paywall_products_load_start")

    data class PaywallProductsLoadComplete(val info: PaywallInfo) : SelraTorEvent("paywall_products_load_complete")

    /**
     * Failure case of the product load, carrying the thrown error.
     */
    data class PaywallProductsLoadFail(val info: PaywallInfo, val error: Exception) : SelraTorEvent("paywall_products_load_fail")
}
