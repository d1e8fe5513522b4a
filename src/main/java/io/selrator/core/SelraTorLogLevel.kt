/*
 * Levels are ordered by priority; fromBoolean maps true to DEBUG and false to ERROR.
 */
package io.selrator.core

/** Log level for SelraTor SDK logging. */
enum class SelraTorLogLevel(val priority: Int) {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    ;

    companion object {
        /** Convert a debug-logging flag to a log level. */
        fun fromBoolean(enabled: Boolean): SelraTorLogLevel =
            if (enabled) DEBUG else ERROR
    }
}
