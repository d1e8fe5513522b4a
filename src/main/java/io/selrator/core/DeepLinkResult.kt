package io.selrator.core

/**
 * Deep link callback result types.
 */
sealed class DeepLinkResult {
    /** Successful purchase - redemption token available */
    data class CheckoutSuccess(
        /** Redemption token */
        val redemptionToken: String,
        /** Optional session ID */
        val sessionId: String?,
    ) : DeepLinkResult()

    /** User cancelled checkout */
    object CheckoutCancelled : DeepLinkResult()

    /** Redemption token from deep link */
    data class RedemptionToken(
        /** Redemption token */
        val token: String,
    ) : DeepLinkResult()
}
