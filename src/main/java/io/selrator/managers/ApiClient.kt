/*
 * Wraps a single OkHttpClient to call backend functions under config.functionsUrl and turn their
 * JSON replies into strings, maps, lists or Result values. Each suspend entry point builds a
 * Request, switches to Dispatchers.IO, and hands it to executeRequest, which returns the body text
 * or throws NetworkException carrying the status and raw body. Most requests get gateway headers
 * recomputed per call, so a consent value from ConsentManager applies from the next request on.
 * Typed helpers such as postReceipt, trackGroup and executeAction catch failures into Result,
 * while post and the edgeFunction* methods let exceptions reach the caller.
 */
package io.selrator.managers

import io.selrator.core.SelraTor
import io.selrator.core.SelraTorConfig
import io.selrator.core.ConsentManager
import io.selrator.core.models.PresentedOfferingContext
import io.selrator.core.models.RenewalInfo
import io.selrator.core.network.NetworkException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for SelraTor API.
 * Handles the request/response lifecycle.
 */
class ApiClient(
    val selratorApiKey: String,
    internal val config: SelraTorConfig
) {

    companion object {
        private const val TAG = "SelraTor.ApiClient"
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()

        /** Default cap on [downloadBytes] responses. */
        const val DEFAULT_MAX_DOWNLOAD_BYTES: Long = 25L * 1024 * 1024
    }

    /**
     * One client per ApiClient instance, shared by every call; connect, read and write may each
     * take up to 30 seconds before OkHttp fails with an IOException, which the Result-returning
     * helpers catch and the throwing ones pass on.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Read through config on each access, so it always matches the current config object.
     */
    val projectId: String
        get() = config.projectId

    // ─── Gateway headers ───
    // Every request carries the JSON content type; the consent header is
    // only appended when ConsentManager provides a value.

    private fun supabaseGatewayHeaders(): Map<String, String> {
        // The content type goes on every gateway request, including GETs and the byte upload.
        val base = mapOf(
            "Content-Type" to "application/json",
        )
        // A null consent value returns the base map alone, so no empty consent header is ever
        // sent.
        val consent = ConsentManager.consentHeaderValue() ?: return base
        return base + ("x-selrator-consent" to consent)
    }

    /**
     * Uses addHeader, which appends rather than replaces, so a caller header with the same name as
     * a gateway header becomes a second value instead of overriding it.
     */
    private fun Request.Builder.withGatewayHeaders(): Request.Builder {
        for ((key, value) in supabaseGatewayHeaders()) {
            addHeader(key, value)
        }
        return this
    }

    /**
     * Make a POST request to a Supabase edge function, attaching the API key, via the configured
     * functions URL, falling back to the direct endpoint on a gateway error or connection failure.
     */
    suspend fun edgeFunctionPost(
        functionName: String,
        body: JSONObject = JSONObject()
    ): String = withContext(Dispatchers.IO) {
        // The key is written into the caller's JSONObject, so the passed object keeps it
        // afterwards; a key already present is left as is.
        if (!body.has("api_key")) body.put("api_key", selratorApiKey)
        val bodyString = body.toString()

        // functionName is appended verbatim after a slash, so it may carry sub-paths such as
        // "llm/trace".
        val primaryUrl = "${config.functionsUrl}/$functionName"
        val directUrl = "https://direct.gateway.example/functions/v1/$functionName"

        // Blocking calls, run on the IO dispatcher entered above; a non-2xx status surfaces as
        // NetworkException. Try the primary URL first, fall back to the direct URL on
        // 502..504/connection error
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

    private fun buildEdgeFunctionRequest(bodyString: String, url: String): Request {
        return Request.Builder()
            .url(url)
            .post(bodyString.toRequestBody(JSON_MEDIA_TYPE))
            .withGatewayHeaders()
            .build()
    }

    /**
     * Make a POST request to a Supabase edge function with extra headers.
     */
    suspend fun edgeFunctionPostWithHeaders(
        functionName: String,
        body: JSONObject,
        headers: Map<String, String>
    ): String = withContext(Dispatchers.IO) {
        val url = "${config.functionsUrl}/$functionName"
        val requestBody = body.toString().toRequestBody(JSON_MEDIA_TYPE)

        val builder = Request.Builder()
            .url(url)
            .post(requestBody)
            .withGatewayHeaders()

        // Caller headers are added after the gateway ones, in map iteration order.
        for ((k, v) in headers) {
            builder.addHeader(k, v)
        }

        executeRequest(builder.build())
    }

    /**
     * Make a GET request to a URL.
     */
    suspend fun edgeFunctionGet(url: String): String = withContext(Dispatchers.IO) {
        // Unlike the other GET helper, this takes a complete URL, so callers must prefix
        // functionsUrl themselves.
        val request = Request.Builder()
            .url(url)
            .get()
            .withGatewayHeaders()
            .build()

        executeRequest(request)
    }

    /**
     * Make a GET request to a Supabase edge function with extra headers.
     */
    suspend fun edgeFunctionGetWithHeaders(
        functionName: String,
        headers: Map<String, String> = emptyMap()
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = "${config.functionsUrl}/$functionName"

        val builder = Request.Builder()
            .url(url)
            .get()
            .withGatewayHeaders()

        for ((k, v) in headers) {
            builder.addHeader(k, v)
        }

        // The reply must be a JSON object; an array or empty body makes the JSONObject constructor
        // throw JSONException to the caller.
        val responseStr = executeRequest(builder.build())
        JSONObject(responseStr)
    }

    /**
     * Make a POST request with raw binary body and extra headers.
     */
    suspend fun edgeFunctionPostBytes(
        functionName: String,
        data: ByteArray,
        headers: Map<String, String> = emptyMap()
    ): String = withContext(Dispatchers.IO) {
        val url = "${config.functionsUrl}/$functionName"
        val requestBody = data.toRequestBody(JSON_MEDIA_TYPE)

        val builder = Request.Builder()
            .url(url)
            .post(requestBody)
            .withGatewayHeaders()

        for ((k, v) in headers) {
            builder.addHeader(k, v)
        }

        executeRequest(builder.build())
    }

    /**
     * Make a POST request with custom headers.
     */
    suspend fun postWithHeaders(
        url: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap()
    ): String = withContext(Dispatchers.IO) {
        val requestBody = body.toString().toRequestBody(JSON_MEDIA_TYPE)

        // No gateway headers are added here: the request carries only the caller's headers plus
        // the JSON body type, so it can target any URL.
        val builder = Request.Builder()
            .url(url)
            .post(requestBody)

        for ((k, v) in headers) {
            builder.addHeader(k, v)
        }

        executeRequest(builder.build())
    }

    /**
     * Download raw bytes from [url].
     *
     * Throws [NetworkException] on a non-2xx status. The body is capped at
     * [maxBytes].
     */
    suspend fun downloadBytes(
        url: String,
        maxBytes: Long = DEFAULT_MAX_DOWNLOAD_BYTES,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Gets the same gateway headers as the function calls, whatever host url names.
        val request = Request.Builder()
            .url(url)
            .get()
            .withGatewayHeaders()
            .build()

        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            val body = response.body
            // The cap only applies to successful bodies; an error body is read in full into the
            // exception.
            if (!response.isSuccessful) {
                throw NetworkException(
                    statusCode = response.code,
                    message = "HTTP ${response.code}",
                    responseBody = body?.string() ?: ""
                )
            }
            // A success with no body yields an empty array rather than an error.
            if (body == null) {
                ByteArray(0)
            } else {
                // contentLength is -1 when the server sends no length, so this early check only
                // rejects responses that declare too much.
                val declared = body.contentLength()
                if (declared > maxBytes) {
                    throw NetworkException(
                        statusCode = response.code,
                        message = "download exceeds cap ($declared > $maxBytes bytes)",
                        responseBody = "",
                    )
                }
                // Buffer one byte past the cap so an oversized stream without
                // a correct Content-Length is detectable.
                val source = body.source()
                // request() buffers until maxBytes + 1 bytes are held or the stream ends; with the
                // default cap of 26,214,400 it asks for 26,214,401 bytes, so a body of exactly the
                // cap passes and one byte more fails below.
                source.request(maxBytes + 1)
                if (source.buffer.size > maxBytes) {
                    throw NetworkException(
                        statusCode = response.code,
                        message = "download exceeds cap (>$maxBytes bytes)",
                        responseBody = "",
                    )
                }
                // Reaching here means the stream ended within the cap, so the buffer holds the
                // whole body.
                source.buffer.readByteArray()
            }
        }
    }


    /**
     * Call an edge function with typed response.
     */
    suspend inline fun <reified T> callEdgeFunction(
        functionName: String,
        body: Map<String, Any?>
    ): Result<T> = withContext(Dispatchers.IO) {
        // Inline and reified, so this body is copied into callers and may use only public members;
        // edgeFunctionPost and parseResponse are public, and making them private would stop this
        // from compiling.
        try {
            // JSONObject(Map) wraps nested maps and lists into JSON.
            val jsonBody = JSONObject(body)
            val response = edgeFunctionPost(functionName, jsonBody)
            // T decides the parse: for Result<Map<String, Any?>> an object reply becomes a map.
            val parsed: T = parseResponse(response)
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Check user access via edge function.
     */
    suspend fun checkUserAccess(
        customerId: String?,
        appUserId: String?
    ): Result<Map<String, Any?>> {
        // Only non-null ids are sent; with both null the body is an empty object.
        val params = mutableMapOf<String, Any?>()
        customerId?.let { params["customer_id"] = it }
        appUserId?.let { params["app_user_id"] = it }
        return callEdgeFunction("check-user-access", params)
    }

    /**
     * Restrict access via edge function.
     */
    suspend fun restrictAccess(
        customerId: String?,
        appUserId: String?,
        reason: String,
        notes: String?,
        platformsAffected: List<String>?
    ): Result<Map<String, Any?>> {
        // reason is always sent; the other fields are added only when non-null.
        val params = mutableMapOf<String, Any?>("reason" to reason)
        customerId?.let { params["customer_id"] = it }
        appUserId?.let { params["app_user_id"] = it }
        notes?.let { params["notes"] = it }
        platformsAffected?.let { params["platforms_affected"] = it }
        return callEdgeFunction("restrict-user-access", params)
    }

    /**
     * Post a purchase receipt to the backend.
     * Returns Result<Boolean> where true = success.
     */
    suspend fun postReceipt(
        receiptToken: String,
        productId: String,
        orderId: String,
        packageName: String,
        platform: String,
        appUserId: String = "anonymous",
        source: PurchaseSource = PurchaseSource.INTERNAL,
        appAccountToken: String? = null,
        // Offering attribution
        presentedOfferingContext: PresentedOfferingContext? = null,
        // Store attribution
        country: String? = null,
        ownershipType: String? = null,
        priceLocal: Double? = null,
        currency: String? = null,
        storeOfferId: String? = null,
        storeOfferType: String? = null,
        isInIntroOfferPeriod: Boolean? = null,
        externalUpdatedAtMs: Long? = null,
        // Raw receipt data
        receiptOriginalJson: String? = null,
        receiptSignature: String? = null,
        // Renewal state
        renewalInfo: RenewalInfo? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Fields with null arguments are left out of the body entirely rather than sent as JSON
        // null.
        try {
            val body = JSONObject().apply {
                put("app_user_id", appUserId)
                put("receipt", receiptToken)
                put("platform", platform)
                put("product_identifier", productId)
                // The enum constant name is sent, e.g. "INTERNAL" for the default.
                put("source", source.name)
                appAccountToken?.let { put("app_account_token", it) }
                // Spread the offering context's analytics map as top-level keys.
                presentedOfferingContext?.toAnalyticsMap()?.forEach { (key, value) ->
                    if (value != null) put(key, value)
                }
                // Store attribution; absent values are omitted.
                country?.let { put("country", it) }
                ownershipType?.let { put("ownership_type", it) }
                priceLocal?.let { put("price_local", it) }
                currency?.let { put("currency", it) }
                storeOfferId?.let { put("store_offer_id", it) }
                storeOfferType?.let { put("store_offer_type", it) }
                isInIntroOfferPeriod?.let { put("is_in_intro_offer_period", it) }
                // Milliseconds since the epoch become an ISO-8601 UTC string via Instant.toString,
                // which ends in "Z".
                externalUpdatedAtMs?.let {
                    put("external_updated_at", Instant.ofEpochMilli(it).toString())
                }
                receiptOriginalJson?.let { put("receipt_original_json", it) }
                receiptSignature?.let { put("receipt_signature", it) }
                // Renewal state, sent as a nested object
                renewalInfo?.let { r ->
                    put("renewal_info", JSONObject().apply {
                        // These three booleans are always present in the nested object; the
                        // remaining renewal fields only when non-null.
                        put("will_auto_renew", r.willAutoRenew)
                        put("is_in_billing_retry", r.isInBillingRetry)
                        put("is_in_grace_period", r.isInGracePeriod)
                        r.expirationReason?.let { put("expiration_reason", it) }
                        r.autoRenewProductId?.let { put("auto_renew_product_id", it) }
                        r.gracePeriodExpiresAt?.let { put("grace_period_expires_at", it) }
                        r.lifecycleState?.let { put("lifecycle_state", it) }
                    })
                }
            }

            // The reply body is ignored; reaching the next line just means a 2xx status.
            edgeFunctionPost("process-purchase", body)

            // Success is always true; every failure path returns Result.failure instead of false.
            Result.success(true)
        } catch (e: NetworkException) {
            // Only 403 replies are inspected for a machine-readable code; every other status
            // becomes a plain Exception with the status and raw body.
            if (e.statusCode == 403) {
                try {
                    val errorJson = JSONObject(e.responseBody)
                    // Read the nested {error: {code, message}} shape first, with
                    // fallback to the flat {error_code} shape.
                    val nestedError = errorJson.optJSONObject("error")
                    // Empty strings from optString count as missing. Example:
                    // {"error":{"code":"PROJECT_DISABLED"}} gives PROJECT_DISABLED;
                    // {"error_code":"TRIAL_INELIGIBLE","error":"Not eligible"} gives
                    // TRIAL_INELIGIBLE with message "Not eligible"; a body with neither gives "".
                    val errorCode = nestedError?.optString("code")?.takeIf { it.isNotEmpty() }
                        ?: errorJson.optString("error_code").takeIf { it.isNotEmpty() }
                        ?: ""
                    val errorMessage = nestedError?.optString("message")?.takeIf { it.isNotEmpty() }
                        ?: errorJson.optString("error", "")
                    // Only these two codes become ApiException with the code attached, so callers
                    // can branch on it; an empty message falls back to the fixed text. Any other
                    // code, including "", gives a plain Exception.
                    when (errorCode) {
                        "PROJECT_DISABLED" -> Result.failure(
                            ApiException(
                                errorMessage.ifEmpty { "Project disabled" },
                                e.statusCode,
                                errorCode
                            )
                        )
                        "TRIAL_INELIGIBLE" -> Result.failure(
                            ApiException(
                                errorMessage.ifEmpty { "Not eligible for a trial of this product" },
                                e.statusCode,
                                errorCode
                            )
                        )
                        else -> Result.failure(
                            Exception("HTTP ${e.statusCode}: ${e.responseBody}")
                        )
                    }
                } catch (parseEx: Exception) {
                    // A 403 body that isn't a JSON object ends here, in the same plain form as
                    // other statuses.
                    Result.failure(Exception("HTTP ${e.statusCode}: ${e.responseBody}"))
                }
            } else {
                Result.failure(Exception("HTTP ${e.statusCode}: ${e.responseBody}"))
            }
        } catch (e: Exception) {
            // Any other failure, such as an IOException or a JSONException while building the
            // body, is returned unchanged.
            Result.failure(e)
        }
    }

    /**
     * Post a JSON body to an edge function endpoint and parse the response.
     */
    suspend fun post(
        endpoint: String,
        body: Map<String, Any?>
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        // Throws rather than wrapping in Result: NetworkException on non-2xx and JSONException
        // when the reply isn't an object.
        val response = edgeFunctionPost(endpoint, JSONObject(body))
        jsonObjectToMap(JSONObject(response))
    }

    /**
     * Parse JSON response into the appropriate type.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> parseResponse(json: String): T {
        // String returns the raw text untouched; every other T is built from the reply's first
        // non-blank character, and T::class sees only the erased class, so Map or List type
        // arguments are cast unchecked.
        return when (T::class) {
            String::class -> json as T
            else -> {
                // Leading whitespace is trimmed so a reply like "  [1,2]" still parses, here to
                // the list [1, 2].
                val trimmed = json.trim()
                when {
                    // T must match the shape: an object reply yields a Map and an array reply a
                    // List; a mismatch fails the cast with ClassCastException.
                    trimmed.startsWith("{") -> jsonObjectToMap(JSONObject(trimmed)) as T
                    // Anything else, including an empty reply or a bare number, reaches the
                    // IllegalStateException below.
                    trimmed.startsWith("[") -> jsonArrayToList(org.json.JSONArray(trimmed)) as T
                    else -> throw IllegalStateException(
                        "Unsupported JSON type for ${T::class}. Raw: $json"
                    )
                }
            }
        }
    }

    /**
     * Convert JSONObject to Map.
     */
    fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
        // Values are converted recursively, so nested objects and arrays become nested maps and
        // lists; keys keep their wire spelling.
        val map = mutableMapOf<String, Any?>()
        for (key in jsonObject.keys()) {
            map[key] = jsonValueToKotlin(jsonObject.get(key))
        }
        return map
    }

    /**
     * Convert JSONArray to List.
     */
    fun jsonArrayToList(jsonArray: org.json.JSONArray): List<Any?> {
        // Index order is kept.
        val list = mutableListOf<Any?>()
        for (i in 0 until jsonArray.length()) {
            list.add(jsonValueToKotlin(jsonArray.get(i)))
        }
        return list
    }

    /**
     * Convert a JSON value to Kotlin type - SNAKE_CASE keys preserved.
     */
    private fun jsonValueToKotlin(value: Any?): Any? {
        return when (value) {
            is JSONObject -> jsonObjectToMap(value)
            is org.json.JSONArray -> jsonArrayToList(value)
            // JSONObject.NULL is mapped to Kotlin null so callers never see the sentinel; numbers,
            // strings and booleans pass through as org.json produced them.
            JSONObject.NULL -> null
            else -> value
        }
    }

    /**
     * Execute a request and handle the response.
     */
    private fun executeRequest(request: Request): String {
        // Blocking; every caller runs it on Dispatchers.IO.
        val response = client.newCall(request).execute()
        // The body is read fully as text before the status check so it can go into the exception;
        // a missing body reads as "".
        val responseBody = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            // Message choice: {"error":{"message":"m"}} gives "m"; {"error":"e"} gives "e"; a JSON
            // object with neither, or an error object without a message, gives "HTTP <code>"; a
            // body that isn't a JSON object gives "HTTP <code>: <body>".
            val errorMessage = try {
                val json = JSONObject(responseBody)
                json.optJSONObject("error")?.optString("message", "HTTP ${response.code}")
                    ?: json.optString("error", "HTTP ${response.code}")
            } catch (e: Exception) {
                "HTTP ${response.code}: $responseBody"
            }

            throw NetworkException(
                statusCode = response.code,
                message = errorMessage,
                responseBody = responseBody
            )
        }

        // Success returns the body text, which is "" when there is none.
        return responseBody
    }

    // ─── Groups ───
    suspend fun trackGroup(
        groupType: String,
        groupKey: String,
        properties: Map<String, Any?>? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("group_type", groupType)
                put("group_key", groupKey)
                // The timestamp is taken on the client at call time, as an ISO-8601 UTC string.
                put("timestamp", Instant.now().toString())
                properties?.let { put("properties", JSONObject(it)) }
            }
            edgeFunctionPost("groups", body)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Errors ───
    suspend fun captureException(
        errorName: String,
        errorMessage: String,
        errorStack: List<String>,
        properties: Map<String, Any?>? = null,
        release: String? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("error_name", errorName)
                put("message", errorMessage)
                // Stack frames go as a JSON array of strings in the given order.
                put("stack_trace", org.json.JSONArray(errorStack))
                put("timestamp", Instant.now().toString())
                properties?.let { put("properties", JSONObject(it)) }
                release?.let { put("release", it) }
            }
            edgeFunctionPost("errors", body)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Feedback ───
    suspend fun captureFeedback(
        email: String,
        category: String,
        message: String,
        metadata: Map<String, Any?>? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("email", email)
                put("category", category)
                put("message", message)
                put("timestamp", Instant.now().toString())
                metadata?.let { put("metadata", JSONObject(it)) }
            }
            edgeFunctionPost("feedback", body)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── LLM Trace ───
    suspend fun traceLLM(
        params: Map<String, Any?>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                // Caller keys are copied at top level; org.json's put removes a key for a null
                // value, so null params are not sent.
                params.forEach { (k, v) -> put(k, v) }
                // A caller-supplied timestamp wins; only a missing one is filled in.
                if (!has("timestamp")) put("timestamp", Instant.now().toString())
            }
            edgeFunctionPost("llm/trace", body)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Fetch prompt ───
    suspend fun fetchPrompt(
        name: String,
        version: Int? = null
    ): Result<Map<String, Any?>> = withContext(Dispatchers.IO) {
        try {
            // version is sent as a query parameter only when given, e.g. name "greet" and version
            // 3 give "llm/prompts/greet?version=3".
            val endpoint = if (version != null) "llm/prompts/$name?version=$version"
                else "llm/prompts/$name"
            val headers = mapOf("Authorization" to "Bearer $selratorApiKey")
            val response = edgeFunctionGetWithHeaders(endpoint, headers)
            Result.success(jsonObjectToMap(response))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Execute paywall action ───
    suspend fun executeAction(
        paywallId: String?,
        componentId: String,
        actionType: String,
        idempotencyKey: String?,
        metadata: Map<String, Any?>? = null
    ): Result<Map<String, Any?>> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                // Absent ids are sent as explicit JSON null, so these keys are always present,
                // unlike app_user_id and metadata, which are omitted when null.
                put("paywall_id", paywallId ?: JSONObject.NULL)
                put("component_id", componentId)
                put("action_type", actionType)
                put("idempotency_key", idempotencyKey ?: JSONObject.NULL)
                SelraTor.appUserId?.let { put("app_user_id", it) }
                metadata?.let { put("metadata", JSONObject(it)) }
            }

            // The reply must be a JSON object; otherwise the JSONException becomes a failed
            // Result.
            val responseStr = edgeFunctionPost("execute-paywall-action", body)
            val jsonResponse = JSONObject(responseStr)
            Result.success(jsonObjectToMap(jsonResponse))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
