/*
 * Runs as a WorkManager coroutine job that sends queued purchase receipts to the server and maps
 * the outcome onto WorkManager's success, retry or failure. It uses the ReceiptProcessor held by
 * the live SelraTor dependency container when there is one. Otherwise it rebuilds one from settings
 * in the selrator_worker_prefs shared preferences, so those settings must have been written before
 * the job runs.
 */
package io.selrator.core

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import io.selrator.managers.ApiClient
import io.selrator.managers.ReceiptProcessor
import io.selrator.storage.PurchaseQueue

/**
 * Background worker that processes pending purchase receipts.
 */
class ReceiptSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val dependencyContainer = SelraTor.getDependencyContainer()
        val receiptProcessor = if (dependencyContainer != null) {
            dependencyContainer.receiptProcessor
        } else {
            try {
                // Reconstruct minimal dependencies for the background worker process
                // where the SelraTor singleton instance might have been lost.
                val prefs = applicationContext.getSharedPreferences("selrator_worker_prefs", Context.MODE_PRIVATE)
                // Without a stored API key nothing can be rebuilt, so the job fails for good
                // instead of retrying.
                val apiKey = prefs.getString("api_key", null) ?: return ListenableWorker.Result.failure()
                val envStr = prefs.getString("environment", "PRODUCTION") ?: "PRODUCTION"
                // An unknown stored name makes valueOf throw IllegalArgumentException, so the code
                // falls back to PRODUCTION, the same value used when the key is missing.
                val environment = try {
                    SelraTorConfig.Environment.valueOf(envStr)
                } catch (e: Exception) {
                    SelraTorConfig.Environment.PRODUCTION
                }
                val enableLogging = prefs.getBoolean("enable_logging", false)

                val config = SelraTorConfig(
                    apiKey = apiKey,
                    enableLogging = enableLogging,
                    environment = environment
                )

                val apiClient = ApiClient(apiKey, config)
                val purchaseQueue = PurchaseQueue(applicationContext)
                ReceiptProcessor(apiClient, purchaseQueue)
            } catch (e: Exception) {
                Log.e("ReceiptSyncWorker", "Failed to reconstruct sync dependencies: ${e.message}")
                return ListenableWorker.Result.failure()
            }
        }

        // If processing does not report success, or throws any exception, WorkManager is asked to
        // run the job again later under its backoff policy.
        return try {
            val result = receiptProcessor.processPendingReceipts()
            if (result.isSuccess) {
                ListenableWorker.Result.success()
            } else {
                ListenableWorker.Result.retry()
            }
        } catch (e: Exception) {
            ListenableWorker.Result.retry()
        }
    }
}
