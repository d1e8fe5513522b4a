/*
 * Keeps the latest customer info as JSON in the selrator_runtime_credentials preferences, under a
 * sandbox or a production key. Nothing is written before configure(); a failure is only logged.
 */
package io.selrator.core

import android.content.Context
import android.util.Log
import io.selrator.core.models.CustomerInfo
import kotlinx.serialization.json.Json

internal class RuntimeCredentialPreferencesPersister private constructor() {

    fun persistCustomerInfo(info: CustomerInfo, isSandbox: Boolean) {
        try {
            val context = SelraTor.container?.context ?: return
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(if (isSandbox) KEY_SANDBOX else KEY_PRODUCTION, Json.encodeToString(CustomerInfo.serializer(), info))
                .apply()
        } catch (e: Exception) {
            Log.w("SelraTor", "Failed to persist customer info: ${e.message}")
        }
    }

    companion object {
        val shared = RuntimeCredentialPreferencesPersister()
        const val PREFS_NAME = "selrator_runtime_credentials"
        const val KEY_SANDBOX = "customer_info_sandbox"
        const val KEY_PRODUCTION = "customer_info"
    }
}
