/*
 * Calls an edge function and converts its reply into the caller's reified type T, wrapped in a
 * Result. The body goes out through edgeFunctionPost on the IO dispatcher. The reply is then
 * either passed through as text or parsed as a JSON object or array.
 */
package io.selrator.managers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend inline fun <reified T> ApiClient.callEdgeFunction(body: Map<String, Any?>, functionName: String): Result<T> {
    return withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject(body)
            val responseStr = edgeFunctionPost(functionName, jsonBody)
            // When T is String the raw reply is returned untrimmed and unparsed; every other T
            // goes through JSON parsing.
            val result: T = when (T::class) {
                String::class -> {
                    responseStr as T
                }
                else -> {
                    val trimmed = responseStr.trim()
                    when {
                        trimmed.startsWith("{") -> {
                            val obj = JSONObject(trimmed)
                            // The cast is checked against T's class at runtime, so a reply whose
                            // shape doesn't match T fails here and is caught as Result.failure.
                            jsonObjectToMap(obj) as T
                        }
                        trimmed.startsWith("[") -> {
                            val arr = JSONArray(trimmed)
                            jsonArrayToList(arr) as T
                        }
                        else -> {
                            // Text that is neither an object nor an array, including an empty
                            // reply, raises this error, which the catch below wraps.
                            throw IllegalStateException("Unsupported JSON type for ${T::class}. Raw: $responseStr")
                        }
                    }
                }
            }
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
