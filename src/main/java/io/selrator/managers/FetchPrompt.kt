/*
 * Fetches a named prompt with a GET request that carries a bearer token built from the client's
 * API key. The JSON object in the reply is returned as a map inside a Result.
 */
package io.selrator.managers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch a prompt by name from the prompts endpoint.
 *
 * @param name The prompt name
 * @param version Specific version number, or null to omit the version query
 */
suspend fun ApiClient.fetchPrompt(name: String, version: Int? = null): Result<Map<String, Any?>> {
    return withContext(Dispatchers.IO) {
        // Any exception from the request or the conversion becomes Result.failure.
        try {
            // For name greeting and version 3 the path is llm/prompts/greeting?version=3.
            val path = if (version != null) "llm/prompts/$name?version=$version"
                       else "llm/prompts/$name"
            val headers = mapOf("Authorization" to "Bearer $selratorApiKey")
            val response = edgeFunctionGetWithHeaders(path, headers)
            Result.success(jsonObjectToMap(response))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
