/*
 * Posts a map to a named edge function and converts the reply into a Kotlin structure through the
 * client's helpers. The whole body is one try expression, so the function's value is whichever
 * Result it reaches.
 */
package io.selrator.managers

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts [body] to the edge function [functionName] and parses the JSON response into a map.
 */
suspend fun customerEdgeCall4(
    body: Map<String, Any?>,
    client: ApiClient,
    functionName: String
): Result<Map<String, Any>> = try {
    val responseStr = client.edgeFunctionPost(functionName, JSONObject(body))

    val data = when {
        // A reply of " {\"ok\":true}" matches here after trimming. Malformed JSON makes JSONObject
        // throw, and the catch returns that as a failure.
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
