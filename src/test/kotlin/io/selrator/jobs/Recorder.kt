/* The app side of the job tests: delegate, analytics module and presentation handler, recording what reaches them. */
package io.selrator.jobs

import io.selrator.core.AnalyticsModuleInterface
import io.selrator.core.PaywallPresentationHandler
import io.selrator.core.RestoreResult
import io.selrator.core.SelraTorAnalyticsEvent
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorDelegate
import io.selrator.core.SelraTorError
import io.selrator.core.SelraTorEvent
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorLogLevel
import io.selrator.core.SelraTorModule
import io.selrator.core.TransactionInfo
import io.selrator.core.models.PaywallInfo
import java.util.Collections

/**
 * Plays three app-side roles at once (SDK module, analytics module and delegate) and turns most
 * callbacks into short text lines in log, so tests can compare their exact order. Events given to
 * track are kept whole in tracked, while the delegate's onAnalyticsEvent logs only the name. Both
 * lists are synchronized because SDK callbacks arrive from background threads. Any reader that
 * iterates them must hold the list's lock, as has does.
 */
class Recorder : SelraTorDelegate, SelraTorModule, AnalyticsModuleInterface {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val tracked: MutableList<SelraTorAnalyticsEvent> = Collections.synchronizedList(mutableListOf())
    fun has(entry: String) = synchronized(log) { entry in log }

    override val name = "recorder"
    override val version = "1"
    override fun configure(config: SelraTorConfig) { log += "configure" }
    override fun reset() { log += "reset" }
    override fun onAllModulesReady(eventBus: SelraTorEventBus) { log += "ready" }
    override fun clearCache() { log += "clearCache" }
    override fun track(event: SelraTorAnalyticsEvent) { tracked += event }
    override fun flush() { log += "flush" }
    override fun identify(userId: String) { log += "identify $userId" }
    override fun resetIdentity() { log += "resetIdentity" }

    override fun onAnalyticsEvent(event: SelraTorAnalyticsEvent) { log += "event ${event.name}" }
    override fun willPresentPaywall(info: PaywallInfo) { log += "willPresent ${info.identifier}" }
    override fun didPresentPaywall(info: PaywallInfo) { log += "didPresent ${info.identifier}" }
    override fun onPaywallPresented(paywallId: String) { log += "presented $paywallId" }
    override fun willDismissPaywall(info: PaywallInfo) { log += "willDismiss ${info.identifier}" }
    /**
     * closeReason records how the paywall closed, for example MANUAL_CLOSE after the dialog's
     * negative button.
     */
    override fun didDismissPaywall(info: PaywallInfo) { log += "didDismiss ${info.identifier} ${info.closeReason}" }
    override fun onPaywallDismissed(paywallId: String) { log += "dismissed $paywallId" }
    /**
     * Logs the bare event name, which gives the paywall_open and paywall_close entries.
     */
    override fun handleSelraTorEvent(event: SelraTorEvent) { log += event.name }
    /**
     * A missing transaction prints as null.
     */
    override fun onPurchaseCompleted(productId: String, transaction: TransactionInfo?) { log += "completed $productId ${transaction?.transactionId}" }
    override fun onPurchaseFailed(productId: String, error: SelraTorError) { log += "failed $productId ${error.message}" }
    override fun onPurchaseCancelled(productId: String) { log += "cancelled $productId" }
    override fun onPurchaseDeferred(productId: String) { log += "deferred $productId" }
    override fun onRestoreCompleted(result: RestoreResult) {
        // Casts to Restored, so any other RestoreResult throws inside the callback.
        log += "restored ${(result as RestoreResult.Restored).items.map { it.transactionId }}"
    }
    override fun handleLog(level: SelraTorLogLevel, scope: String, message: String, info: Map<String, Any>?, error: Throwable?) {
        // Entries start with "log" and the level, which is how tests tell them apart and filter
        // them out.
        log += "log $level $scope $message"
    }

    /** A handler whose callbacks land in [log] too. */
    fun handler() = PaywallPresentationHandler(
        onPresent = { log += "h.present $it" },
        onDismiss = { log += "h.dismiss $it" },
        onError = { log += "h.error ${it.message}" },
        onFinish = { id, _ -> log += "h.finish $id"; true },
        onLoadingStateChange = { log += "h.$it" },
    )
}
