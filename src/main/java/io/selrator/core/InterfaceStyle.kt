/*
 * Three interface style choices: light, dark or system.
 */
package io.selrator.core

/** Interface Style Type */
enum class InterfaceStyle {
    LIGHT,
    DARK,
    SYSTEM;

    companion object {
        /** "light", "dark" or "system" in any case; anything else, or null, gives null. */
        fun fromWire(value: String?): InterfaceStyle? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
