package io.selrator.core

/**
 * V2 restore result.
 *
 * RestoreOk: the batch was processed; per-entry failures appear inline as
 * `RestoreItemStatus.Failed` within `items`.
 *
 * RestoreFailed: the request as a whole failed.
 */
sealed class RestoreResultV2 {
    /**
     * The batch was processed; per-item outcomes.
     *
     * @property items One [RestoredItem] per entry.
     */
    data class RestoreOk(val items: List<RestoredItem>) : RestoreResultV2()

    /**
     * Request-level failure; no item should consider itself successful.
     *
     * @property error The error that prevented processing.
     */
    data class RestoreFailed(val error: SelraTorError) : RestoreResultV2()
}
