package io.selrator.core

/**
 * Represents the configuration state of the SDK.
 */
sealed class ConfigurationStatus {
    /** SDK is pending configuration fetch */
    object Pending : ConfigurationStatus()

    /** SDK is configured and ready */
    object Configured : ConfigurationStatus()

    /** SDK configuration failed */
    data class Failed(val error: Exception) : ConfigurationStatus()

    /** Get status name for logging/debugging */
    val name: String
        get() =
            when (this) {
                is Pending -> "pending"
                is Configured -> "configured"
                is Failed -> "failed"
            }
}
