/*
 * Width and height pair, each defaulting to the text value auto.
 */
package io.selrator.core.models

data class Size(
    val width: SizeValue = SizeValue.Text("auto"),
    val height: SizeValue = SizeValue.Text("auto"),
)
