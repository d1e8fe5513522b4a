/*
 * Sends POST requests to edge functions, attaching the client's API key. The configured functions
 * URL is tried first and a fixed direct endpoint second. The body is serialised once and reused
 * for both attempts, and buildEdgeFunctionRequest adds the gateway headers to each request.
 */
package io.selrator.managers

import io.selrator.core.network.NetworkException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST to an edge function via the configured functions URL, falling back to
 * the direct endpoint on a gateway error or connection failure.
 */
suspend fun ApiClient.edgeFunctionPost(functionName: String, body: JSONObject): String {
    return withContext(Dispatchers.IO) {
        // The key is written into the caller's JSONObject, so the passed object keeps it
        // afterwards; a key already present is left as is.
        if (!body.has("api_key")) body.put("api_key", selratorApiKey)
        val bodyString = body.toString()

        val primaryUrl = "${config.functionsUrl}/$functionName"
        val directUrl = "https://direct.gateway.example/functions/v1/$functionName"

        // Try the primary URL first, fall back to the direct URL on 502..504/connection error
        try {
            executeRequest(buildEdgeFunctionRequest(bodyString, primaryUrl))
        } catch (e: NetworkException) {
            // Only fall back on gateway errors
            if (e.statusCode !in 502..504) throw e
            try {
                executeRequest(buildEdgeFunctionRequest(bodyString, directUrl))
            } catch (_: Exception) {
                throw e // re-throw the original error
            }
        } catch (e: IOException) {
            // Connection failure on the primary URL
            executeRequest(buildEdgeFunctionRequest(bodyString, directUrl))
        }
    }
}

private fun ApiClient.buildEdgeFunctionRequest(bodyString: String, url: String): Request {
    return withGatewayHeaders(
        Request.Builder()
            .url(url)
            .post(bodyString.toRequestBody(ApiClient.JSON_MEDIA_TYPE))
    ).build()
}
