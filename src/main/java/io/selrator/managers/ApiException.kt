package io.selrator.managers

/**
 * A backend refusal carrying the server's machine-readable [errorCode], e.g. "PROJECT_DISABLED".
 */
class ApiException(
    message: String,
    val statusCode: Int,
    val errorCode: String,
) : Exception(message)
