package io.selrator.managers

/** Result of a review availability check. */
data class ReviewAvailability(val available: Boolean)
