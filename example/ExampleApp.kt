/*
 * The example app: configures the SDK against the stub backend and registers the renderer stand-in
 * (stubs/renderer). It hands in no billing, so it answers unpaid: the SDK's own store
 * (EmptyPurchaseManager) has no purchases, and without an app PurchaseController the SDK refuses the
 * web paywall's custom product.
 * README, "Example", runs it under Robolectric.
 */
package io.selrator.example

import android.app.Application
import io.selrator.core.SelraTor
import io.selrator.stubs.renderer.PlainPaywallRenderer

class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SelraTor.setProxyURL(System.getProperty("example.backend", "http://127.0.0.1:8787"))
        SelraTor.configure(this, "example_api_key")
        SelraTor.use(PlainPaywallRenderer)
    }
}
