/*
 * Sends the body map as a JSON object to the named edge function through the client. It then
 * chooses a parser from the first non-blank character of the reply and returns the outcome wrapped
 * in a Result.
 */
package io.selrator.managers

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts [body] to the edge function [functionName] and parses the JSON response into a map.
 */
suspend fun callEdgeFunctionMapCancellable(
    body: Map<String, Any?>,
    client: ApiClient,
    functionName: String
): Result<Map<String, Any>> = try {
    val responseStr = client.edgeFunctionPost(functionName, JSONObject(body))

    val data = when {
        // The test runs on trimmed text, so a reply such as " \n{\"id\":1}" still takes the object
        // branch.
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
