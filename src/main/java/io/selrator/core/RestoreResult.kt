package io.selrator.core

/**
 * Result of a restore-purchases operation.
 *
 * `Restored` lists the restored purchases, or `Failed` carries the error that
 * aborted the restore.
 */
sealed class RestoreResult {
    /**
     * Restore succeeded.
     *
     * @property items Purchases that were restored.
     */
    data class Restored(val items: List<RestoredPurchase>) : RestoreResult()

    /**
     * Restore failed.
     *
     * @property error The error that prevented restoration.
     */
    data class Failed(val error: SelraTorError) : RestoreResult()
}
