/*
 * Sends a map body to an edge function off the main thread and returns the decoded JSON reply as a
 * map inside a Result. The request goes through edgeFunctionPost, and the reply's first non-blank
 * character decides between object and array parsing.
 */
package io.selrator.managers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend inline fun ApiClient.callEdgeFunctionMapCopy(body: Map<String, Any?>, functionName: String): Result<Map<String, Any?>> {
    return withContext(Dispatchers.IO) {
        // Any thrown exception, whether from the network call or from parsing, is returned as
        // Result.failure.
        try {
            val jsonBody = JSONObject(body)
            val responseStr = edgeFunctionPost(functionName, jsonBody)
            val trimmed = responseStr.trim()
            // Trimming first lets replies with leading whitespace or newlines still match the
            // brace or bracket test.
            val result: Map<String, Any?> = when {
                trimmed.startsWith("{") -> {
                    val obj = JSONObject(trimmed)
                    jsonObjectToMap(obj) as Map<String, Any?>
                }
                trimmed.startsWith("[") -> {
                    val arr = JSONArray(trimmed)
                    jsonArrayToList(arr) as Map<String, Any?>
                }
                else -> {
                    throw IllegalStateException("Unsupported JSON type for ${Map::class}. Raw: $responseStr")
                }
            }
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
