package io.selrator.core

// Analytics event with a name, properties and a timestamp.
data class SelraTorAnalyticsEvent(
    val name: String,
    val properties: Map<String, Any?> = emptyMap(),
    val timestamp: Long = System.currentTimeMillis(),
)
