/*
 * A string result paired with an end index, visible only within this file.
 */
package io.selrator.core

private data class IfBlockResult(
    val result: String,
    val endIndex: Int
)
