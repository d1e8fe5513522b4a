package io.selrator.core

import io.selrator.managers.ApiClient

/**
 * Module contract for SelraTor plugins/modules.
 * Each module receives its config via configure() and manages its own lifecycle.
 */
interface SelraTorModule {
    /** Module name */
    val name: String

    /** Module version */
    val version: String

    /** Configure the module with the shared SelraTor config */
    fun configure(config: SelraTorConfig)

    /** Reset the module to a clean state */
    fun reset()

    /** Called once all modules have been configured. Use for late-bound setup. */
    fun onAllModulesReady(eventBus: SelraTorEventBus) {}

    /** Inject a network client into this module */
    fun setNetworkClient(client: ApiClient) {}

    /** Clear any cached data */
    fun clearCache() {}
}
