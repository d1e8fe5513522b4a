/*
 * Links each event constant to a string value and looks constants up by it.
 */
package io.selrator.generated

enum class BridgeEventType(val value: String) {
    TRACK("track"),
    STATE_CHANGED("state_changed"),
    READY("ready"),
    ERROR("error");

    companion object {
        /**
         * Returns null when no value matches exactly.
         */
        fun fromString(value: String): BridgeEventType? {
            return entries.find { it.value == value }
        }
    }
}
