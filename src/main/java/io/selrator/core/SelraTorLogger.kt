/*
 * Writes SDK messages to Android Log and forwards each one to the delegate. isEnabled gates
 * everything, and logLevel then filters v, d, i and w.
 */
package io.selrator.core

import android.util.Log

/**
 * Centralized logging for SelraTor SDK, backed by Android [Log].
 */
object SelraTorLogger {
    /**
     * Defaults to false, so nothing is logged, errors included, until it is enabled.
     */
    @Volatile
    var isEnabled: Boolean = false

    @Volatile
    var logLevel: SelraTorLogLevel = SelraTorLogLevel.ERROR

    fun v(tag: String, message: String) {
        if (!isEnabled) return
        // With logLevel WARN (3), v, d and i are dropped and w passes, because 3 <= 3.
        if (logLevel.priority <= SelraTorLogLevel.VERBOSE.priority) {
            Log.v(tag, message)
            forwardToDelegate(SelraTorLogLevel.VERBOSE, tag, message, null)
        }
    }

    fun d(tag: String, message: String) {
        if (!isEnabled) return
        if (logLevel.priority <= SelraTorLogLevel.DEBUG.priority) {
            Log.d(tag, message)
            forwardToDelegate(SelraTorLogLevel.DEBUG, tag, message, null)
        }
    }

    fun i(tag: String, message: String) {
        if (!isEnabled) return
        if (logLevel.priority <= SelraTorLogLevel.INFO.priority) {
            Log.i(tag, message)
            forwardToDelegate(SelraTorLogLevel.INFO, tag, message, null)
        }
    }

    fun w(tag: String, message: String) {
        if (!isEnabled) return
        if (logLevel.priority <= SelraTorLogLevel.WARN.priority) {
            Log.w(tag, message)
            forwardToDelegate(SelraTorLogLevel.WARN, tag, message, null)
        }
    }

    /**
     * Errors ignore logLevel and depend only on isEnabled.
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (!isEnabled) return
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.e(tag, message)
        }
        forwardToDelegate(SelraTorLogLevel.ERROR, tag, message, throwable)
    }

    private fun forwardToDelegate(
        level: SelraTorLogLevel,
        scope: String,
        message: String,
        error: Throwable?,
    ) {
        try {
            // The tag is passed as the scope, and the fourth argument is always null.
            SelraTor.delegate?.handleLog(level, scope, message, null, error)
        } catch (e: Exception) {
            // Printed to stdout rather than logged again, so a failing delegate does not loop back
            // into forwardToDelegate.
            println("[SelraTor] Delegate log forwarding failed: ${e.message}")
        }
    }
}
