package io.selrator.managers

/**
 * Exception thrown when a subscription upgrade fails.
 */
class SubscriptionUpgradeException(message: String) : Exception(message)
