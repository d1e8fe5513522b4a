/*
 * Stands in for the paywall renderer modules (selrator-compose, selrator-webview), absent here. As a
 * module (SelraTor.use) it registers itself as PlacementManager.paywallPresenter and shows the paywall
 * in a plain dialog: its name, the products of its configuration, Buy (through SelraTor.purchase),
 * Restore and Close. It finishes with the PlacementResult that the tap asks for.
 */
package io.selrator.stubs.renderer

import android.app.Activity
import android.app.AlertDialog
import io.selrator.core.PurchaseResult
import io.selrator.core.RestoreResult
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.SelraTorEventBus
import io.selrator.core.SelraTorModule
import io.selrator.managers.PlacementResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

object PlainPaywallRenderer : SelraTorModule {
    override val name = "plain-renderer"
    override val version = "1.0.0"

    /** Ids of the paywalls shown, in order. */
    val shown = mutableListOf<String>()
    private val scope = MainScope()

    override fun configure(config: SelraTorConfig) {}
    override fun reset() = shown.clear()

    override fun onAllModulesReady(eventBus: SelraTorEventBus) {
        SelraTor.getDependencyContainer()?.placementManager?.paywallPresenter = ::present
    }

    private fun present(activity: Activity, paywallId: String, params: Map<String, Any?>, done: (PlacementResult) -> Unit) {
        scope.launch {
            val paywall = SelraTor.fetchPaywall(paywallId).getOrElse { return@launch done(PlacementResult.Error(Exception(it))) }
            val ids = paywall.packages?.map { it.identifier } ?: paywall.components.flatMap { c ->
                (c.properties["packageIdentifiers"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
            }
            var pick = 0
            fun finish(tap: suspend () -> PlacementResult) = scope.launch {
                done(runCatching { tap() }.getOrElse { PlacementResult.Error(Exception(it)) })
            }
            shown += paywallId
            AlertDialog.Builder(activity).setTitle(paywall.name)
                .setSingleChoiceItems(ids.toTypedArray(), 0) { _, i -> pick = i }
                .setPositiveButton("Buy") { _, _ ->
                    finish {
                        when (val r = SelraTor.purchase(activity, ids[pick])) {
                            is PurchaseResult.Purchased -> PlacementResult.Purchased(r.productId)
                            is PurchaseResult.Restored -> PlacementResult.Restored
                            is PurchaseResult.Failed -> PlacementResult.Error(Exception(r.error.message))
                            else -> PlacementResult.Dismissed
                        }
                    }
                }
                .setNeutralButton("Restore") { _, _ ->
                    finish {
                        when (val r = SelraTor.restorePurchases()) {
                            is RestoreResult.Restored -> PlacementResult.Restored
                            is RestoreResult.Failed -> PlacementResult.Error(Exception(r.error.message))
                        }
                    }
                }
                .setNegativeButton("Close") { _, _ -> done(PlacementResult.Dismissed) }
                .setOnCancelListener { done(PlacementResult.Dismissed) }
                .show()
        }
    }
}
