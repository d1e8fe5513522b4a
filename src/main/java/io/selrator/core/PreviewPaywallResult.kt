/*
 * Immutable data carrier pairing a preview token and paywall identity with its configuration and
 * draft flag.
 */
package io.selrator.core

import io.selrator.core.models.PaywallConfiguration

data class PreviewPaywallResult(
    val token: String,
    val wallId: String,
    val name: String,
    val identifier: String,
    val projectName: String?,
    val configuration: PaywallConfiguration,
    val isDraft: Boolean
)
