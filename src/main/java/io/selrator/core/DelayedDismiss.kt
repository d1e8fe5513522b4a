/*
 * Suspends for the delay, finishes the activity, then invokes the optional callback.
 */
package io.selrator.core

import android.app.Activity

suspend fun delayedDismiss(
    delayMillis: Long,
    activity: Activity,
    onDismiss: (() -> Unit)?,
) {
    kotlinx.coroutines.delay(delayMillis)
    activity.finish()
    onDismiss?.invoke()
}
