/*
 * Foreground work: picks up journey actions queued while the app was away, then refreshes
 * entitlements if the last refresh is stale.
 */
package io.selrator.core

internal suspend fun handleAppForegrounded() {
  SelraTor.journeyPoller?.fetchPendingActions()
  SelraTor.refreshEntitlementsIfStale()
}
