/*
 * Models one restore entry's outcome: restored, expired, or failed with a carried error.
 */
package io.selrator.core

sealed class RestoreItemStatus {
    object Restored : RestoreItemStatus() {
        /**
         * Readable name replaces the default object toString, which prints a hash.
         */
        override fun toString(): String = "RestoreItemStatus.Restored"
    }

    object Expired : RestoreItemStatus() {
        override fun toString(): String = "RestoreItemStatus.Expired"
    }

    data class Failed(val error: SelraTorError) : RestoreItemStatus()
}
