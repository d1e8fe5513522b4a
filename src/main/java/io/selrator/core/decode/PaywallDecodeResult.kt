package io.selrator.core.decode

/**
 * Structured result of decoding a paywall config, carrying the decoded config
 * together with any errors and warnings.
 */
data class PaywallDecodeResult(
    /**
     * The decoded config as a JSON-compatible map, or `null` when none was
     * produced.
     */
    val config: Map<String, Any?>?,
    val errors: List<PaywallDecodeError>,
    val warnings: List<PaywallDecodeError>,
)
