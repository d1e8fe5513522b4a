/*
 * Downloads a URL into memory with a hard size cap, using the ApiClient's OkHttp client on the IO
 * dispatcher. Non-2xx responses, a missing body and oversize replies all raise NetworkException,
 * with status 0 marking failures that aren't HTTP status errors.
 */
package io.selrator.managers

import io.selrator.core.network.NetworkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer
import okhttp3.Request

/**
 * Stream a URL response into a byte array, rejecting anything
 * over [maxBytes] before materialising the full body. Checks
 * `Content-Length` when present and counts streamed bytes as a
 * fallback for responses that don't declare a length.
 */
internal suspend fun ApiClient.downloadBytes(url: String, maxBytes: Long): ByteArray {
    return withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including each throw below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw NetworkException(response.code, "Download failed: HTTP ${response.code}")
            }
            val body = response.body
                ?: throw NetworkException(0, "Download returned empty body")
            // contentLength() is -1 when the server declares no length, so this check only rejects
            // declared sizes and leaves undeclared ones to the loop.
            val declaredLength = body.contentLength()
            if (declaredLength > maxBytes) {
                throw NetworkException(
                    0,
                    "Download too large: Content-Length $declaredLength > cap $maxBytes"
                )
            }
            // Stream and fail fast once the accumulator passes the cap,
            // so a lying Content-Length / chunked body can't slip past
            // the early check above.
            val buffer = Buffer()
            val source = body.source()
            var total = 0L
            while (true) {
                // Each read adds at most 8192 bytes, so the buffer can briefly hold up to maxBytes
                // + 8191 bytes. With a 10000 cap, two full reads give 16384 and fail on the
                // second. A total exactly equal to maxBytes is accepted.
                val read = source.read(buffer, 8192)
                if (read == -1L) break
                total += read
                if (total > maxBytes) {
                    throw NetworkException(
                        0,
                        "Download exceeded cap of $maxBytes bytes"
                    )
                }
            }
            buffer.readByteArray()
        }
    }
}
