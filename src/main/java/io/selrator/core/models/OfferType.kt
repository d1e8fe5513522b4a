/*
 * The kinds of offer are introductory, promotional and free trial.
 */
package io.selrator.core.models

/**
 * Offer types supported by the system
 */
enum class OfferType {
    INTRO,
    PROMOTIONAL,
    FREE_TRIAL
}
