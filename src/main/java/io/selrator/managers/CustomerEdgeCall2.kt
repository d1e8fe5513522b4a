/*
 * Posts the map as JSON to an edge function and decides how to read the reply from its opening
 * character after whitespace is trimmed. An Exception raised while posting or parsing is returned
 * as a failed Result and is not thrown.
 */
package io.selrator.managers

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts [body] to the edge function [functionName] and parses the JSON response into a map.
 */
suspend fun customerEdgeCall2(
    body: Map<String, Any?>,
    client: ApiClient,
    functionName: String
): Result<Map<String, Any>> = try {
    val responseStr = client.edgeFunctionPost(functionName, JSONObject(body))

    val data = when {
        // A reply whose trimmed text starts with "{" is parsed by JSONObject, and the client then
        // converts it into a Kotlin map.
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
