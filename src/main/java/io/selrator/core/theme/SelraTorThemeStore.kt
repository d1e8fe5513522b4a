/*
 * Holds an optional string-to-string override map in a StateFlow that starts as null; update
 * replaces the whole map and current reads it synchronously.
 */
package io.selrator.core.theme

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SelraTorThemeStore {
    private val _override = MutableStateFlow<Map<String, String>?>(null)
    val override: StateFlow<Map<String, String>?> = _override.asStateFlow()

    fun update(overrides: Map<String, String>?) { _override.value = overrides }
    fun current(): Map<String, String>? = _override.value
}
