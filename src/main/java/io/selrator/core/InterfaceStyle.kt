/*
 * Three interface style choices: light, dark or system.
 */
package io.selrator.core

/** Interface Style Type */
enum class InterfaceStyle {
    LIGHT,
    DARK,
    SYSTEM
}
