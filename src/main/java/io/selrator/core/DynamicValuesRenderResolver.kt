/*
 * Parses a config JSON string, resolves dynamic values in each root components entry through
 * DynamicValues.processFullComponent, and serializes the result back to JSON.
 */
package io.selrator.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken

/**
 * Applies [DynamicValues.processFullComponent] for every root component.
 */
object DynamicValuesRenderResolver {
    /**
     * Integral numbers parse as Long, so 5 is written back as 5 and not 5.0, and serializeNulls
     * keeps null-valued keys in the output.
     */
    private val roundTripGson: Gson = GsonBuilder()
        .serializeNulls()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    /**
     * Returns config JSON where every root `components` entry has dynamic values resolved for [variables].
     */
    fun resolveConfigJson(configJson: String, variables: Map<String, Any?>): String {
        // Text without the marker is returned as it is, skipping the parse.
        if (!configJson.contains("_isDynamic")) return configJson
        return try {
            val root = roundTripGson.fromJson<MutableMap<String, Any?>>(
                configJson,
                object : TypeToken<MutableMap<String, Any?>>() {}.type
            ) ?: return configJson
            @Suppress("UNCHECKED_CAST")
            val components = root["components"] as? List<Map<String, Any?>> ?: return configJson
            root["components"] = components.map { component ->
                @Suppress("UNCHECKED_CAST")
                DynamicValues.processFullComponent(
                    component,
                    variables as Map<String, Any>
                )
            }
            roundTripGson.toJson(root)
        } catch (e: Exception) {
            configJson
        }
    }
}
