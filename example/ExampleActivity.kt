/*
 * Runs a fixed SDK walkthrough on the main thread and appends each step's result to a scrolling
 * text view. It logs in and registers the placement, and only the register callback starts the
 * restore, the forced customer-info refresh and the final entitlement and status reads. All
 * coroutines share one main scope, which is cancelled with the activity.
 */
package io.selrator.example

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import io.selrator.core.SelraTor
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Logs a user in and shows the "web_upsell" placement; once the paywall is done: restore, customer info. */
class ExampleActivity : Activity() {
    private val scope = MainScope()
    /**
     * Left public so a test can read the accumulated text.
     */
    lateinit var log: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        log = TextView(this)
        setContentView(ScrollView(this).apply { addView(log) })
        scope.launch {
            show("logIn", SelraTor.logIn("example-user").map { "${it.customerInfo.userId}, new user ${it.isNewUser}" })
            SelraTor.register("web_upsell", this@ExampleActivity) { result ->
                show("register(web_upsell)", result)
                // The callback is a plain lambda, so the suspend follow-up needs its own launch in
                // the shared scope.
                scope.launch { afterPaywall() }
            }
        }
    }

    private suspend fun afterPaywall() {
        show("restorePurchases", SelraTor.restorePurchases())
        show("getCustomerInfo", SelraTor.getCustomerInfo(forceRefresh = true).map { c ->
            "${c.userId}, active subscriptions ${c.activeSubscriptions}, entitlements " +
                c.entitlements.map { "${it.identifier} (active ${it.isActive}, store ${it.store}, expires ${it.expiresAt})" }
        })
        show("entitlements", SelraTor.entitlements.map { it.identifier })
        show("done", SelraTor.subscriptionStatus.value.name)
    }

    private fun show(step: String, value: Any?) = log.append("$step: $value\n")

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
