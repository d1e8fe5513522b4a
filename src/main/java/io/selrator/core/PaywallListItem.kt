/*
 * Holds one paywall's listing data, including its version and publication status.
 */
package io.selrator.core

data class PaywallListItem(
    val id: String,
    val identifier: String,
    val name: String,
    val version: Int,
    val hasUnpublishedChanges: Boolean,
    val publishedAt: String?,
) {
    /**
     * True exactly when publishedAt is non-null, whatever its value.
     */
    val isPublished: Boolean
        get() = publishedAt != null
}
