package io.selrator.core

/**
 * Discriminated outcome of a redemption attempt, so callers can branch on
 * the specific failure mode instead of just "succeeded or not".
 */
sealed class RedemptionOutcome {
    /** Server accepted the redemption. */
    data class Success(val result: RedemptionResult) : RedemptionOutcome()

    /** The token expired before redemption. */
    object Expired : RedemptionOutcome()

    /** The token was already redeemed. */
    object AlreadyRedeemed : RedemptionOutcome()

    /** The redemption belongs to a different user than the current one. */
    object UserMismatch : RedemptionOutcome()

    /** The token or request was rejected as invalid. */
    object Invalid : RedemptionOutcome()

    /** An error occurred. */
    data class Error(val cause: Throwable) : RedemptionOutcome()
}
