/*
 * Finishes the captured activity, then runs the optional dismiss callback, returning null when
 * absent.
 */
package io.selrator.core

import android.app.Activity

internal class FinishActivityAndDismiss(private val activity: Activity, private val onDismiss: (() -> Unit)?) {
    operator fun invoke(): Unit? {
        activity.finish()
        return onDismiss?.invoke()
    }
}
