@file:JvmName("SelraTorKt")

package io.selrator.core

/**
 * Check if an API key is a test key.
 */
fun String.isSandboxApiKey(): Boolean =
    startsWith("bd_public_test_") || startsWith("bd_secret_test_")
