/*
 * Customers, offerings, purchases, restore, web checkout and the access check, each through
 * SelraTor against the stub backend. Purchases that complete go through TestStore, the app's
 * PurchaseController; its charge grants the catalog product on the backend as a store would.
 */
package io.selrator.commerce

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.selrator.core.DeepLinkResult
import io.selrator.core.PurchaseController
import io.selrator.core.PurchaseResult
import io.selrator.core.RedemptionOutcome
import io.selrator.core.RestoreResult
import io.selrator.core.RestoredPurchase
import io.selrator.core.SelraTor
import io.selrator.core.SelraTorDelegate
import io.selrator.core.SelraTorError
import io.selrator.core.SubscriptionStatus
import io.selrator.core.TransactionInfo
import io.selrator.core.models.TrialIneligibilityReason
import io.selrator.managers.DeviceIdentifiers
import io.selrator.stubs.backend.BackendState
import io.selrator.testing.SdkTest
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * state is read through a supplier, so every call sees the test's current backend state.
 */
class TestStore(private val state: () -> BackendState) : PurchaseController {
    /**
     * Holds the ids passed to purchase, in call order, so tests can check what SelraTor asked the
     * store to charge.
     */
    val asked = mutableListOf<String>()
    /**
     * When set, this result is returned as it is and nothing is recorded on the backend.
     */
    var answer: PurchaseResult? = null
    var restored = emptyList<RestoredPurchase>()
    override suspend fun purchase(productId: String): PurchaseResult {
        asked += productId
        answer?.let { return it }
        // Transactions are numbered by call count: the first call gives "tx_1".
        val tx = "tx_${asked.size}"
        // Only ids in the stub catalog are recorded. appUserId must be set by logging in first, or
        // the !! throws.
        if (productId in state().products) state().recordPurchase(SelraTor.appUserId!!, productId, tx)
        return PurchaseResult.Purchased(tx, productId)
    }
    /**
     * Returns whatever restored holds; by default that is nothing.
     */
    override suspend fun restorePurchases(): RestoreResult = RestoreResult.Restored(restored)
}

class CommerceJobsTest : SdkTest() {
    val store = TestStore { state }
    override fun purchaseController(): PurchaseController? = store
    /**
     * The delegate appends the product id, "restore" or "manage", in the order its callbacks fire.
     */
    private val completed = mutableListOf<String>()
    private val delegate = object : SelraTorDelegate {
        override fun onPurchaseCompleted(productId: String, transaction: TransactionInfo?) { completed += productId }
        override fun onRestoreCompleted(result: RestoreResult) { completed += "restore" }
        override fun onManageSubscriptionsOpened() { completed += "manage" }
    }
    /**
     * setup() takes the Robolectric activity through create, start and resume before it is
     * returned.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Identifies the user, and any failure throws and fails the test.
     */
    private fun login(id: String = "u1") = await { SelraTor.identify(id) }.getOrThrow()

    @Test fun customerInfoAndEntitlements() {
        // The purchase is recorded before login, so the customer info returned by identify already
        // carries the entitlement.
        state.recordPurchase("u1", "pro_annual")
        assertTrue(login().customerInfo.hasEntitlement("pro"))
        val info = await { SelraTor.getCustomerInfo(forceRefresh = true) }.getOrThrow()
        assertEquals(listOf("pro_annual"), info.activeSubscriptions)
        assertEquals(listOf("pro"), SelraTor.entitlementsForProduct("pro_annual").map { it.identifier })
    }

    @Test fun attributesAttributionDeviceIdsAndPushToken() {
        login()
        await { SelraTor.setUserAttributes(mapOf("email" to "a@b.c", "plan" to "gold")) }.getOrThrow()
        await { SelraTor.setMediaSource("ads") }.getOrThrow()
        await { SelraTor.setPushToken("push-1") }.getOrThrow()
        await { SelraTor.setDeviceIdentifiers(DeviceIdentifiers(null, "aid", true)) }.getOrThrow()
        await { SelraTor.setDeviceToken("fcm-1") }.getOrThrow()
        val c = state.customer("u1")!!
        assertEquals("gold", c.attributes["plan"])
        assertEquals(listOf("ads", "push-1"), listOf(c.attribution["mediaSource"], c.attribution["pushToken"]))
        // Each device entry has either android_id or token; the order follows the two calls that
        // set them.
        assertEquals(listOf("aid", "fcm-1"), c.devices.map { it["android_id"] ?: it["token"] })
        // single() also asserts that the attributes were sent in exactly one call, with the stub's
        // key as api_key.
        assertEquals("pk_stub_backend", state.calls("set-customer-attributes").single()["api_key"])
    }

    @Test fun offeringsAndStoreProducts() {
        val offerings = await { SelraTor.getOfferings() }.getOrThrow()
        val current = offerings.single { it.isCurrent }
        assertEquals(listOf("monthly", "annual", "lifetime"), current.packages.map { it.identifier })
        assertEquals("pro_monthly", current.packages[0].backendProduct?.productIdentifier)
        // A null metadata value is dropped; the offerings still load.
        @Suppress("UNCHECKED_CAST")
        (state.offerings[0] as MutableMap<String, Any?>)["metadata"] = mapOf("badge" to "new", "ribbon" to null)
        val refreshed = await { SelraTor.getOfferings(forceRefresh = true) }.getOrThrow()
        assertEquals(mapOf("badge" to "new"), refreshed.single { it.isCurrent }.metadata)
    }

    @Test fun buysPlayProductPackageAndConsumable() {
        SelraTor.delegate = delegate
        login()
        val a = activity()
        assertTrue(await { SelraTor.purchase(a, "pro_monthly") } is PurchaseResult.Purchased)
        // The store's default charge is recorded by the stub as a trial, hence TRIAL rather than
        // ACTIVE.
        assertTrue(SelraTor.subscriptionStatus.value is SubscriptionStatus.TRIAL)
        val annual = await { SelraTor.getOfferings() }.getOrThrow()[0].packages[1]
        assertTrue(await { SelraTor.purchase(a, annual) } is PurchaseResult.Purchased)
        assertTrue(await { SelraTor.purchaseConsumable(a, "pro_lifetime", 2) } is PurchaseResult.Purchased)
        // For the package purchase the store is asked for the package identifier "annual", not a
        // product id. The consumable with quantity 2 still adds one entry.
        assertEquals(listOf("pro_monthly", "annual", "pro_lifetime"), store.asked)
        // Every purchase reached the delegate with the same id the store saw, in the same order.
        assertEquals(store.asked, completed)
    }

    @Test fun customProductRecordedAndSeenInCustomerInfo() {
        login()
        await { SelraTor.getOfferings() }
        val a = activity()
        val result = await { SelraTor.purchase(a, "pro_web_monthly") }
        // The custom product reaches the store under a different id from its product id, and the
        // SDK then records the purchase itself through record-external-purchase.
        assertEquals(listOf("price_pro_web_monthly"), store.asked)
        val rec = state.calls("record-external-purchase").single()
        assertEquals(listOf("u1", "pro_web_monthly", "initial_purchase", (result as PurchaseResult.Purchased).transactionId),
            listOf(rec["user_id"], rec["product_id"], rec["transaction_type"], rec["transaction_id"]))
        assertTrue(SelraTor.customerInfo.value!!.hasEntitlement("pro"))
    }

    @Test fun restoreRecordsRestoredCustomProducts() {
        SelraTor.delegate = delegate
        login()
        await { SelraTor.getOfferings() }
        store.restored = listOf(RestoredPurchase("web_tx", "pro_web_monthly"))
        assertTrue(await { SelraTor.restorePurchases() } is RestoreResult.Restored)
        // single() asserts that exactly one restored custom purchase was recorded, and its type is
        // "restore".
        assertEquals("restore", state.calls("record-external-purchase").single()["transaction_type"])
        assertTrue(SelraTor.customerInfo.value!!.hasEntitlement("pro"))
        assertEquals(listOf("restore"), completed)
    }

    @Test fun upgradeAndDowngrade() {
        login()
        // trial = false makes this a paid subscription, which the upgrade preview then compares
        // against.
        state.recordPurchase("u1", "pro_monthly", trial = false)
        val subs = SelraTor.getDependencyContainer()!!.subscriptionManager
        val preview = await { subs.previewUpgrade("pro_annual", null) }.getOrThrow()
        assertTrue(preview.isUpgrade)
        assertEquals("upgrade", await { subs.upgradeSubscription("pro_annual", null) }.getOrThrow().upgradeType)
        // After the upgrade only the annual purchase is active; the monthly one is replaced.
        assertEquals(listOf("pro_annual"), state.customer("u1")!!.activePurchases().map { it.productId })
        // The Play path needs the store's subscription token; without a billing module there is none.
        val a = activity()
        val down = await { SelraTor.downgradeSubscription(a, "pro_monthly") }
        assertEquals("No active subscription found to upgrade from", (down as PurchaseResult.Failed).error.message)
    }

    @Test fun observerModeRefreshesStatus() {
        SelraTor.delegate = delegate
        login()
        state.recordPurchase("u1", "pro_annual")
        // In observer mode the app runs the purchase itself; the SDK is only told its start and
        // result.
        SelraTor.observePurchaseStart("pro_annual")
        SelraTor.observePurchaseResult("pro_annual", "ord_1")
        // The result is handled without being awaited, so the test polls until the status changes.
        waitUntil { SelraTor.subscriptionStatus.value is SubscriptionStatus.ACTIVE }
        assertEquals(listOf("pro_annual"), completed)
        // The store was never asked, which shows that the observed purchase did not go through the
        // controller.
        assertTrue(store.asked.isEmpty())
    }

    @Test fun trialAndIntroEligibility() {
        login()
        val trials = SelraTor.getTrialEligibilityManager()
        val monthly = await { trials.isEligibleForTrial("pro_monthly") }.getOrThrow()
        // The user is eligible, with a 7-day trial on monthly.
        assertEquals(true to 7, monthly.isEligible to monthly.trialPeriodDays)
        state.recordPurchase("u1", "pro_monthly")
        // Drops cached eligibility so that the newly recorded purchase is seen.
        trials.invalidateCache()
        val all = await { trials.checkTrialEligibility(listOf("pro_monthly", "pro_annual")) }.getOrThrow()
        assertEquals(TrialIneligibilityReason.SUBSCRIPTION_ACTIVE, all["pro_monthly"]!!.reason)
        // The two ineligible cases give different reasons: monthly is already active, while annual
        // offers no trial.
        assertEquals(TrialIneligibilityReason.NO_TRIAL_AVAILABLE, all["pro_annual"]!!.reason)
    }

    @Test fun opensSubscriptionManagement() {
        SelraTor.delegate = delegate
        val a = activity()
        SelraTor.showManageSubscriptions(a, "pro_monthly")
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The management link names the product in its sku query parameter.
        assertEquals("pro_monthly", intent.data!!.getQueryParameter("sku"))
        assertEquals(listOf("manage"), completed)
    }

    @Test fun webCheckoutReturnLinkAndRedeem() {
        login()
        val a = activity()
        val checkout = await { SelraTor.purchaseViaWeb(a, "pro_web_monthly", "u1") }.getOrThrow()
        // The browser is opened on exactly the checkout URL the SDK returned.
        assertEquals(checkout.checkoutUrl, shadowOf(a).nextStartedActivity.data.toString())
        // The stub's checkout page refuses payment and sends the browser back with the cancel link.
        val page = URL("${checkout.checkoutUrl}/complete").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header still holds the app deep link rather
        // than being fetched.
        page.instanceFollowRedirects = false
        page.requestMethod = "POST"
        assertEquals(DeepLinkResult.CheckoutCancelled, SelraTor.handleDeepLink(Uri.parse(page.getHeaderField("Location"))))
        // Redeeming too early comes back as an error message in the result, not as a thrown
        // failure.
        assertEquals("Checkout is not completed yet",
            await { SelraTor.redeemPurchase(checkout.redemptionToken, "u1") }.getOrThrow().errorMessage)
        // Paid from the test: the checkout is completed and the success link comes back.
        state.checkouts[checkout.redemptionToken]!!.completed = true
        val link = SelraTor.handleDeepLink(
            Uri.parse("selrator://checkout/success?token=${checkout.redemptionToken}&session_id=${checkout.sessionId}"))
        assertEquals(checkout.redemptionToken, (link as DeepLinkResult.CheckoutSuccess).redemptionToken)
        val outcome = await { SelraTor.redeemAndNotify(link.redemptionToken, "u1") }
        // The redemption grants the pro entitlement, and the check that follows confirms it on the
        // backend too.
        assertEquals(listOf("pro"), (outcome as RedemptionOutcome.Success).result.entitlements.map { it.identifier })
        assertTrue(state.customer("u1")!!.hasEntitlement("pro"))
    }

    @Test fun checksUserAccess() {
        login()
        assertTrue(await { SelraTor.checkUserAccess() }.getOrThrow().accessAllowed)
        await { SelraTor.getDependencyContainer()!!.apiClient.restrictAccess(null, "u1", "fraud", "chargebacks", null) }
        val denied = await { SelraTor.checkUserAccess("u1") }.getOrThrow()
        // The restriction denies access and carries the reason "fraud".
        assertEquals(false to "fraud", denied.accessAllowed to denied.restriction?.reason)
    }

    @Test fun internalControllerRefusesCustomProductAndBillingAnswersUnpaid() {
        // Reconfigured this way, the SDK does not charge through TestStore, as the failures below
        // show.
        SelraTor.reset()
        SelraTor.configure(context, API_KEY, config(), null)
        login()
        await { SelraTor.getOfferings() }
        val custom = SelraTor.getOfferingManager().customProduct("pro_web_monthly")!!
        // A custom product can't be bought without an app controller and fails as a configuration
        // error.
        assertTrue((await { SelraTor.purchase(custom) } as PurchaseResult.Failed).error is SelraTorError.ConfigurationError)
        val a = activity()
        val play = await { SelraTor.purchase(a, "pro_monthly") }
        // The Play purchase fails as the store being unavailable.
        assertTrue((play as PurchaseResult.Failed).error is SelraTorError.StoreUnavailable)
        // Restore still succeeds, with nothing restored.
        assertEquals(RestoreResult.Restored(emptyList()), await { SelraTor.restorePurchases() })
        assertTrue(state.customer("u1")!!.purchases.isEmpty())
        // No purchase or entitlement was granted by either failed attempt.
        assertFalse(SelraTor.customerInfo.value!!.hasEntitlement("pro"))
    }
}
