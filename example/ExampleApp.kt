/*
 * The example app: configures the SDK against the stub backend, hands in its own billing and
 * registers the renderer stand-in (stubs/renderer). README, "Example", runs it under Robolectric.
 */
package io.selrator.example

import android.app.Application
import io.selrator.core.PurchaseController
import io.selrator.core.PurchaseResult
import io.selrator.core.RestoreResult
import io.selrator.core.RestoredPurchase
import io.selrator.core.SelraTor
import io.selrator.stubs.renderer.PlainPaywallRenderer

class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SelraTor.setProxyURL(System.getProperty("example.backend", "http://127.0.0.1:8787"))
        SelraTor.configure(this, "example_api_key", purchaseController = ExampleBilling())
        SelraTor.use(PlainPaywallRenderer)
    }
}

/** The app's own billing (e.g. its web payment provider): every buy is paid and gets an order id. */
class ExampleBilling : PurchaseController {
    private val orders = mutableListOf<RestoredPurchase>()

    override suspend fun purchase(productId: String): PurchaseResult {
        val order = "order-${orders.size + 1}"
        orders += RestoredPurchase(order, productId)
        return PurchaseResult.Purchased(order, productId)
    }

    override suspend fun restorePurchases() = RestoreResult.Restored(orders.toList())
}
