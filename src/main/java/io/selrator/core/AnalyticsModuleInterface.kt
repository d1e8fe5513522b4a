/*
 * Contract for analytics modules: track and flush events, and set or clear user identity.
 */
package io.selrator.core

interface AnalyticsModuleInterface {
    fun track(event: SelraTorAnalyticsEvent)
    fun flush()
    fun reset()
    fun identify(userId: String)
    fun resetIdentity()
}
