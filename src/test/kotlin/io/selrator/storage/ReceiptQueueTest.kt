/*
 * Exercises the persistent purchase queue and its delivery to the stub backend's process-purchase
 * endpoint in three ways: through configure, through a ReceiptProcessor built here with a chosen
 * BackoffPolicy, and through ReceiptSyncWorker. Auto-configure is off so each test decides when
 * the SDK starts. The queue persists, so it is emptied before and after every test. Delivery is
 * judged by whether the backend customer gains the pro entitlement.
 */
package io.selrator.storage

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.Gson
import io.selrator.core.ReceiptSyncWorker
import io.selrator.core.SelraTor
import io.selrator.managers.ApiClient
import io.selrator.managers.ReceiptProcessor
import io.selrator.stubs.backend.HttpError
import io.selrator.testing.SdkTest
import io.selrator.util.BackoffPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ReceiptQueueTest : SdkTest() {
    override val autoConfigure = false
    /**
     * Lazy, so the queue is built only once the harness has set up context.
     */
    private val queue by lazy { PurchaseQueue(context) }

    /**
     * The purchase time is fixed and the order id is derived from the token, so two calls with the
     * same token and user give equal rows.
     */
    private fun purchase(token: String, product: String = "pro_annual", user: String = "alice") =
        PurchaseQueue.QueuedPurchase(token, product, 1L, "order-$token", "app", appUserId = user)

    /**
     * A processor with its own ApiClient, separate from the SDK container, so the backoff policy
     * can be chosen per test.
     */
    private fun processor(policy: BackoffPolicy) = ReceiptProcessor(ApiClient(API_KEY, config()), queue, policy)
    private fun runWorker() = await { TestListenableWorkerBuilder<ReceiptSyncWorker>(context).build().doWork() }
    private fun hasPro(user: String) = state.customer(user)?.hasEntitlement("pro") == true

    @Before @After
    fun emptyQueue() = queue.clearAll()

    @Test
    fun queuedPurchaseIsDeliveredOnConfigureAndGrantsEntitlement() {
        queue.enqueue(purchase("t1"))
        configure()
        waitUntil { hasPro("alice") && queue.getPendingCount() == 0 }
        assertTrue(await { SelraTor.logIn("alice") }.getOrThrow().customerInfo.hasEntitlement("pro"))
    }

    @Test
    fun refusedReceiptIsRetriedWithBackoffThenDeadLettered() {
        queue.enqueue(purchase("bad", "no_such_product"))
        // baseMs 0 removes the wait between attempts; the third failed attempt moves the row to
        // the dead letter.
        val fast = processor(BackoffPolicy(baseMs = 0, maxAttempts = 3))
        repeat(2) { n ->
            await { fast.processPendingReceipts() }
            assertEquals(n + 1, queue.getAllPending().single().attemptCount)
        }
        // Under the default receipt policy the row is still within its backoff window, so no
        // request is sent.
        await { processor(BackoffPolicy.Receipt).processPendingReceipts() } // still inside its backoff window
        assertEquals(2, state.calls("process-purchase").size)
        await { fast.processPendingReceipts() }
        assertEquals(3, state.calls("process-purchase").size)
        assertTrue(queue.getAllPending().isEmpty())
        // The reason starts with the HTTP status of the refusal.
        assertTrue(queue.deadLetterEntries().single().reason.startsWith("HTTP 404"))
    }

    @Test
    fun projectDisabledIsAFailedAttemptWithItsOwnReason() {
        backend.route("process-purchase") { throw HttpError(403, "PROJECT_DISABLED", "Project disabled") }
        queue.enqueue(purchase("t2"))
        // The same token for a second user is kept as a separate row.
        queue.enqueue(purchase("t2", user = "bob"))
        // With maxAttempts 1 the first failure dead-letters both rows, with a project_disabled
        // reason instead of an HTTP status.
        await { processor(BackoffPolicy(baseMs = 0, maxAttempts = 1)).processPendingReceipts() }
        // Both users' rows carry the token, and each is kept in the dead letter.
        assertEquals(setOf("alice", "bob"), queue.deadLetterEntries().map { it.appUserId }.toSet())
        assertEquals("project_disabled", queue.deadLetterEntries().map { it.reason }.distinct().single())
    }

    @Test
    fun sameReceiptIsStoredOnceAndLegacyPrefsMigrateOnce() {
        queue.enqueue(purchase("dup"))
        // A second enqueue of the same token for the same user is ignored.
        queue.enqueue(purchase("dup"))
        val prefs = context.getSharedPreferences("legacy", 0)
        prefs.edit().putString("pending_purchases", Gson().toJson(listOf(purchase("old")))).commit()
        // Building a queue on the legacy prefs moves their pending list into the queue's storage
        // and deletes the old key. The result is read through the original queue.
        PurchaseQueue(context, prefs = prefs)
        assertEquals(setOf("dup", "old"), queue.getAllPending().map { it.receiptToken }.toSet())
        assertEquals(2, queue.getPendingCount())
        assertFalse(prefs.contains("pending_purchases"))
    }

    @Test
    fun workerFailsWithoutSettingsAndRebuildsFromWorkerPrefs() {
        // With nothing configured and no worker prefs stored yet, the worker fails.
        assertEquals(Result.failure(), runWorker())
        configure()
        // reset leaves behind the worker prefs written by configure, and the worker rebuilds from
        // them to deliver bob's purchase.
        SelraTor.reset()
        queue.enqueue(purchase("t3", user = "bob"))
        assertEquals(Result.success(), runWorker())
        assertTrue(hasPro("bob"))
    }

    @Test
    fun workerUsesTheLiveContainersProcessor() {
        configure()
        // With the worker prefs cleared, success can only come from the processor of the
        // configured SDK.
        context.getSharedPreferences("selrator_worker_prefs", 0).edit().clear().commit() // no rebuild possible
        queue.enqueue(purchase("t4", user = "carol"))
        assertEquals(Result.success(), runWorker())
        waitUntil { hasPro("carol") }
    }
}
