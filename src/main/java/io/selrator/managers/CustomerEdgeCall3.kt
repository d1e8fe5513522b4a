/*
 * Runs one edge-function request through the client: the body becomes a JSONObject, and the reply
 * text is routed by its leading character to JSONObject or JSONArray parsing.
 */
package io.selrator.managers

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts [body] to the edge function [functionName] and parses the JSON response into a map.
 */
suspend fun customerEdgeCall3(
    body: Map<String, Any?>,
    client: ApiClient,
    functionName: String
): Result<Map<String, Any>> = try {
    // This call suspends until the client returns the raw reply text. Any Exception it throws goes
    // to the catch below.
    val responseStr = client.edgeFunctionPost(functionName, JSONObject(body))

    val data = when {
        responseStr.trim().startsWith("{") -> {
            val jsonObject = JSONObject(responseStr.trim())
            client.jsonObjectToMap(jsonObject) as Map<String, Any>
        }
        responseStr.trim().startsWith("[") -> {
            val jsonArray = JSONArray(responseStr.trim())
            client.jsonArrayToList(jsonArray) as Map<String, Any>
        }
        else -> throw IllegalStateException("Unsupported JSON type for ${Map::class}. Raw: $responseStr")
    }
    Result.success(data)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
