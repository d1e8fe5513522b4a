/*
 * Tells SDK parts outside the facade how the configured API client calls the backend:
 * isSandbox is true for a sandbox (test) API key. There is no instance before configure().
 */
package io.selrator.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class SelraTorApiCallerBridge private constructor(private val dc: DependencyContainer) {
    val isSandbox: StateFlow<Boolean> = MutableStateFlow(isSandboxApiKey(dc.apiKey))

    companion object {
        private var instance: SelraTorApiCallerBridge? = null

        /** The bridge of the current configuration, renewed when configure() builds a new container. */
        @Synchronized
        fun getInstance(): SelraTorApiCallerBridge? {
            val dc = SelraTor.container ?: return null
            return instance?.takeIf { it.dc === dc } ?: SelraTorApiCallerBridge(dc).also { instance = it }
        }
    }
}
