package io.selrator.core.models

/**
 * Optional drawer sizing settings.
 */
data class DrawerConfig(
    /** Drawer width as a percentage. null = default. */
    val widthPercent: Int? = null,
    /** Drawer corner radius. null = default. */
    val cornerRadius: Int? = null
)
