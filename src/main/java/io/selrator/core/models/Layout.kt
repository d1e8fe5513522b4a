/*
 * Holds a layout's sizing, spacing and container options as read from JSON. Width and height go
 * through LayoutTypeAdapter, so unrecognised sizing text becomes HUG.
 */
package io.selrator.core.models

import com.google.gson.annotations.JsonAdapter

/**
 * Apart from width and height, every field is nullable with a null default, and the string options
 * are kept as written, not checked against any fixed set.
 */
data class Layout(
    @JsonAdapter(LayoutTypeAdapter::class)
    val width: LayoutType = LayoutType.HUG,
    @JsonAdapter(LayoutTypeAdapter::class)
    val height: LayoutType = LayoutType.HUG,
    val padding: Padding? = null,
    val margin: Padding? = null,

    // Flex/Grid specific
    val type: String? = null,
    val direction: String? = null,
    val gap: UnitValue? = null,
    val rowGap: UnitValue? = null,
    val columnGap: UnitValue? = null,
    val alignment: String? = null,
    val horizontalAlignment: String? = null,
    val verticalAlignment: String? = null,
    val distribution: String? = null,
    val wrap: Boolean? = null,
    val columns: Int? = null,
    val rows: Int? = null,

    // Scroll specific
    val scroll: String? = null,

    // Wrap specific
    val overflow: String? = null,
    val reverseOrder: Boolean? = null,
    val wrapGap: UnitValue? = null,
    val scrollSnapType: String? = null,
    val scrollSnapAlign: String? = null
)
