/*
 * Posts queued purchase receipts to the API client and records each outcome in the PurchaseQueue:
 * success dequeues the row, and failure either bumps its attempt count or moves it to dead letter
 * once the BackoffPolicy says retries are exhausted. A drain reads the pending rows once, holds
 * the mutex for the whole pass, skips rows still inside their backoff window and pauses between
 * posts. A separate direct path posts one receipt without touching the queue, and a helper turns a
 * backoff delay into a short label.
 */
package io.selrator.managers

import io.selrator.core.models.PresentedOfferingContext
import io.selrator.core.models.RenewalInfo
import io.selrator.storage.PurchaseQueue
import io.selrator.util.BackoffPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Processes pending receipts from the queue with backoff
 * and dead-letter handling.
 *
 * Concurrent calls to [processPendingReceipts] are serialized via [drainMutex]
 * so two drains don't process the same receipt twice.
 */
internal class ReceiptProcessor(
    private val apiClient: ApiClient,
    private val queue: PurchaseQueue,
    private val backoff: BackoffPolicy = BackoffPolicy.Receipt,
) {
    /** Purchase source attached to receipts posted by this processor. */
    @Volatile
    var currentSource: PurchaseSource = PurchaseSource.INTERNAL

    /** Mutex serializing concurrent drains — two drains running at once
     *  would otherwise both pick the same receipt and double-process it. */
    private val drainMutex = Mutex()

    /**
     * Process all pending receipts from the queue.
     *
     * @return the number of receipts successfully processed.
     */
    suspend fun processPendingReceipts(): Result<Int> = drainMutex.withLock {
        val pending = queue.getAllPending()
        // Returning here leaves withLock normally, so the mutex is released even when nothing is
        // pending.
        if (pending.isEmpty()) return Result.success(0)

        println("[SelraTor] Processing ${pending.size} pending receipts...")
        var successCount = 0

        for (receipt in pending) {
            // Skip if the backoff delay since the last attempt hasn't passed yet
            val last = receipt.lastAttempt
            // A lastAttempt of zero or less means the row was never tried, so its first post goes
            // out without any backoff check.
            if (last > 0L) {
                val delayMs = backoff.nextDelayMs(receipt.attemptCount)
                val elapsed = System.currentTimeMillis() - last
                // For example, with a 60000 ms delay and 20000 ms elapsed, the row is skipped and
                // the log says "retry in 40s".
                if (elapsed < delayMs) {
                    println("[SelraTor] Skipping ${receipt.orderId} - retry in ${(delayMs - elapsed) / 1000}s")
                    // Continuing here also skips the 500 ms pause at the end of the loop, so rows
                    // still in backoff add no wait to the drain.
                    continue
                }
            }

            try {
                // The queued row supplies every field and only the source comes from
                // currentSource, so changing that property between drains changes the source on
                // retried receipts.
                val result = apiClient.postReceipt(
                    receiptToken = receipt.receiptToken,
                    productId = receipt.productId,
                    orderId = receipt.orderId,
                    packageName = receipt.packageName,
                    platform = receipt.platform,
                    appUserId = receipt.appUserId,
                    source = currentSource,
                    // Pass through country/ownership from the queued row.
                    country = receipt.country,
                    ownershipType = receipt.ownershipType,
                    // Thread the row's price, offer and update fields so a delayed
                    // receipt carries the same signals as when it was queued.
                    priceLocal = receipt.priceLocal,
                    currency = receipt.currency,
                    storeOfferId = receipt.storeOfferId,
                    storeOfferType = receipt.storeOfferType,
                    isInIntroOfferPeriod = receipt.isInIntroOfferPeriod,
                    externalUpdatedAtMs = receipt.externalUpdatedAtMs,
                    receiptOriginalJson = receipt.receiptOriginalJson,
                    receiptSignature = receipt.receiptSignature,
                    // `willAutoRenew` is Boolean?; if non-null, wrap it into
                    // RenewalInfo. Null = unknown autoRenew, so no RenewalInfo is sent.
                    renewalInfo = receipt.willAutoRenew?.let {
                        RenewalInfo(it)
                    },
                )

                // Only a success removes the row, keyed by receiptToken, and only a success counts
                // toward the returned total.
                result.fold(
                    onSuccess = {
                        queue.dequeue(receipt.receiptToken)
                        successCount++
                        println("[SelraTor] Receipt processed successfully: ${receipt.orderId}")
                    },
                    onFailure = { error ->
                        val reason: String
                        if (error is ApiException && error.errorCode == "PROJECT_DISABLED") {
                            // A disabled project still goes through handleFailure, so it uses up
                            // attempts and can end in dead letter like any other failure.
                            println("[SelraTor] Project disabled - will retry later: ${receipt.orderId}")
                            reason = "project_disabled"
                        } else {
                            println("[SelraTor] Receipt posting failed: ${receipt.orderId} - ${error.message}")
                            reason = error.message ?: "unknown_error"
                        }
                        handleFailure(receipt, reason)
                    },
                )
            } catch (e: Exception) {
                // A thrown exception is recorded the same way as a failed Result, so one bad
                // receipt never stops the rest of the drain.
                println("[SelraTor] Error processing receipt ${receipt.orderId}: ${e.message}")
                handleFailure(receipt, e.message ?: "exception")
            }

            // Pause between receipts
            delay(500)
        }

        println("[SelraTor] Receipt processing complete: $successCount/${pending.size} succeeded")
        return Result.success(successCount)
    }

    /**
     * Post a single receipt immediately.
     */
    suspend fun processReceipt(
        purchaseToken: String,
        productId: String,
        appUserId: String = "anonymous",
        source: PurchaseSource = currentSource,
        appAccountToken: String? = null,
        presentedOfferingContext: PresentedOfferingContext? = null,
    ): Result<Unit> {
        return try {
            // This path does not take drainMutex and does not enqueue anything, so a failure is
            // only returned to the caller and never retried here.
            val result = apiClient.postReceipt(
                receiptToken = purchaseToken,
                productId = productId,
                orderId = "",
                packageName = "",
                platform = "android",
                appUserId = appUserId,
                source = source,
                appAccountToken = appAccountToken,
                presentedOfferingContext = presentedOfferingContext,
            )
            // The API result is narrowed to Result<Unit>, keeping the failure's exception when
            // there is one.
            if (result.isSuccess) Result.success(Unit)
            else Result.failure(result.exceptionOrNull() ?: Exception("Receipt processing failed"))
        } catch (e: Exception) {
            println("[SelraTor] Error processing receipt: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Worked example: with attemptCount 2, nextAttempt is 3; if the policy reports 3 as exhausted
     * the row goes to dead letter with the reason, otherwise the stored count becomes 3.
     */
    private fun handleFailure(receipt: PurchaseQueue.QueuedPurchase, reason: String) {
        val nextAttempt = receipt.attemptCount + 1
        if (backoff.isExhausted(nextAttempt)) {
            queue.moveToDeadLetter(receipt.receiptToken, reason)
        } else {
            queue.updateAttempt(receipt.receiptToken, nextAttempt)
        }
    }

    /** Formats the backoff delay for the given attempt count as a short string. */
    fun getBackoffDelayString(attemptCount: Int): String {
        // The lambda always yields 0.5, so the label depends only on attemptCount and the policy,
        // not on anything the one-argument call passes.
        val delayMs = backoff.nextDelayMs(attemptCount) { 0.5 }
        return when {
            delayMs == 0L -> "no delay"
            // Each unit uses integer division, which truncates: 90000 ms gives "1m" and 5400000 ms
            // gives "1h".
            delayMs < 60_000L -> "${delayMs / 1000}s"
            delayMs < 3_600_000L -> "${delayMs / 60_000}m"
            delayMs < 86_400_000L -> "${delayMs / 3_600_000}h"
            else -> "${delayMs / 86_400_000}d"
        }
    }
}
