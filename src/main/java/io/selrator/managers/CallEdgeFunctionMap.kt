/*
 * Posts a map body to a named edge function on the IO dispatcher and turns the JSON reply into a
 * Kotlin map wrapped in a Result. Transport is delegated to edgeFunctionPost, and the first
 * non-whitespace character of the reply picks the parser.
 */
package io.selrator.managers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend inline fun ApiClient.callEdgeFunctionMap(body: Map<String, Any?>, functionName: String): Result<Map<String, Any?>> {
    return withContext(Dispatchers.IO) {
        // Every exception from the request, parsing or cast ends as Result.failure instead of
        // escaping to the caller.
        try {
            val jsonBody = JSONObject(body)
            val responseStr = edgeFunctionPost(functionName, jsonBody)
            val trimmed = responseStr.trim()
            // A leading brace is parsed as an object and a leading bracket as an array; plain text
            // or an empty reply reaches the error branch.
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
