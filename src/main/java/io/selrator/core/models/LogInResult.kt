package io.selrator.core.models

/**
 * Result returned after a login. Includes the logged-in user's customer info
 * and whether this is a newly created user account.
 * @property customerInfo The [CustomerInfo] for the newly logged-in customer.
 * @property isNewUser Whether a new user account was created, or `false` if an existing user signed in.
 */
data class LogInResult(
    val customerInfo: CustomerInfo,
    val isNewUser: Boolean
)
