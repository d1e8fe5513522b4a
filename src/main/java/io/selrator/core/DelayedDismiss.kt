/*
 * Suspends for the delay, then on the main thread finishes the activity and invokes the optional
 * callback.
 */
package io.selrator.core

import android.app.Activity

suspend fun delayedDismiss(
    delayMillis: Long,
    activity: Activity,
    onDismiss: (() -> Unit)?,
) {
    kotlinx.coroutines.delay(delayMillis)
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        activity.finish()
        onDismiss?.invoke()
    }
}
