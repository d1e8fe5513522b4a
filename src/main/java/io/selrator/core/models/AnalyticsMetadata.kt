package io.selrator.core.models

/**
 * Analytics metadata for tracking
 */
data class AnalyticsMetadata(
    val trackingId: String? = null,
    val eventName: String? = null,
    val properties: Map<String, Any>? = null
)
