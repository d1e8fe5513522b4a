/*
 * Callback notified with an optional reason and message when access is restricted.
 */
package io.selrator.core.models

/**
 * Listener interface for access restriction events
 */
interface AccessRestrictionListener {
    fun onAccessRestricted(reason: String?, message: String)
}
