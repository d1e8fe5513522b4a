/*
 * Same shadow fields as Shadow, but each length carries its own unit, defaulting to px.
 */
package io.selrator.core.models

data class ShadowWithUnits(
    val x: UnitValue = UnitValue(0f, "px"),
    val y: UnitValue = UnitValue(4f, "px"),
    val blur: UnitValue = UnitValue(8f, "px"),
    val spread: UnitValue = UnitValue(0f, "px"),
    val color: String = "#00000040",
)
