/*
 * Carries rendered text and the variables map after tag processing.
 */
package io.selrator.core

data class XFlowTagResult(val text: String, val variables: Map<String, Any?>)
