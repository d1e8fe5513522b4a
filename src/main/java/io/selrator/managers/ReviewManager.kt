/*
 * Runs the Play in-app review flow. Without the Play Store (or any other failure) the request
 * ends unsuccessful and the review counts as unavailable; nothing is thrown to the caller.
 */
package io.selrator.managers

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ReviewManager(context: Context) {
    private val client = ReviewManagerFactory.create(context)

    /** Asks Play for a review token, then launches the flow on [activity]. */
    suspend fun requestReview(activity: Activity): ReviewResult = try {
        client.launchReviewFlow(activity, client.requestReviewFlow().await()).await()
        ReviewResult(success = true, shown = true)
    } catch (e: Exception) {
        Log.w("SelraTor.Review", "Review unavailable: ${e.message}")
        ReviewResult(success = false, shown = false)
    }

    /** Available when Play hands out a review token. */
    suspend fun canRequestReview(): ReviewAvailability =
        ReviewAvailability(runCatching { client.requestReviewFlow().await() }.isSuccess)
}

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener(Runnable::run) { t ->
        if (t.isSuccessful) cont.resume(t.result) else cont.resumeWithException(t.exception ?: Exception("Review task failed"))
    }
}
