/*
 * Each constant equals the EventTypes constant of the same name, so either can be passed to emit
 * or subscribe.
 */
package io.selrator.core

object SelraTorEventNames {
    const val PAYWALL_PRESENTED = "paywall_presented"
    const val PAYWALL_DISMISSED = "paywall_dismissed"
    const val PURCHASE_STARTED = "purchase_started"
    const val PURCHASE_COMPLETED = "purchase_completed"
    const val PAYWALL_FETCHED = "paywall_fetched"
    const val PAYWALL_RESOURCES = "paywall_resources"
}
