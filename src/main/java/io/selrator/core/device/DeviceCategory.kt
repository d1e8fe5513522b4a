/*
 * Lists the eight categories the resolver detects or falls back through, each paired with its
 * lowercase snake_case string.
 */
package io.selrator.core.device

/**
 * Device category with its wire value. `SINGLE` is the catch-all category.
 */
enum class DeviceCategory(val value: String) {
    PHONE_PORTRAIT("phone_portrait"),
    PHONE_LANDSCAPE("phone_landscape"),
    XL_PHONE_PORTRAIT("xl_phone_portrait"),
    XL_PHONE_LANDSCAPE("xl_phone_landscape"),
    TABLET_PORTRAIT("tablet_portrait"),
    TABLET_LANDSCAPE("tablet_landscape"),
    DESKTOP_WEB("desktop_web"),
    SINGLE("single"),
}
