/*
 * Outcome of an in-app review request: whether the review flow ran, and whether it was shown.
 */
package io.selrator.managers

data class ReviewResult(val success: Boolean, val shown: Boolean)
