/*
 * Private value pairing a result string with an end index.
 */
package io.selrator.core

private data class CaseBlockResult(val result: String, val endIndex: Int)
