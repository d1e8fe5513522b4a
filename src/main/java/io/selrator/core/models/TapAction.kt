/*
 * Holds the parameters of a tap-triggered action in fields that are all nullable, so any key
 * missing from the JSON stays null.
 */
package io.selrator.core.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "value" maps to actionValue, whose type is Any, so Gson picks its runtime type.
 * onComplete holds nested TapActions of the same shape.
 */
data class TapAction(
    val id: String? = null,
    val type: String? = null,
    val url: String? = null,
    val clipboardText: String? = null,
    val shareMessage: String? = null,
    val shareTitle: String? = null,
    val productIdentifier: String? = null,
    val packageId: String? = null,
    val targetComponentId: String? = null,
    val variable: String? = null,
    @SerializedName("value") val actionValue: Any? = null,
    val delay: Int? = null,
    val paywallId: String? = null,
    val surveyId: String? = null,
    val customEventId: String? = null,
    val selectionMode: String? = null,
    val productIndex: Int? = null,
    val stepIndex: Int? = null,
    val selectionAction: String? = null,
    val condition: ActionCondition? = null,
    val onComplete: List<TapAction>? = null
)
