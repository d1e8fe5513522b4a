/*
 * Exception that carries a status code and a response body, which defaults to empty.
 */
package io.selrator.core.network

class NetworkException(
    val statusCode: Int,
    override val message: String,
    val responseBody: String = ""
) : Exception(message)
