/*
 * Holds the cost breakdown for moving a subscription from one price to another, and builds it from
 * a JSON object. fromJson reads each key with its own fallback, so a missing key gives an empty
 * ID, zero cents, "$0.00", "usd" or an upgrade flag of true. Only the next billing date can end up
 * null.
 */
package io.selrator.managers

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Proration preview for a subscription change.
 */
data class ProrationPreview(
    val currentPriceId: String,
    val newPriceId: String,
    val immediateAmountCents: Int,
    val formattedImmediateAmount: String,
    val proratedCreditCents: Int,
    val proratedChargeCents: Int,
    val nextBillingDate: Date?,
    val currency: String,
    val isUpgrade: Boolean
) {
    companion object {
        private const val TAG = "ProrationPreview"

        /**
         * A new formatter is built on each access, because SimpleDateFormat instances are not safe
         * to share across threads. The trailing Z is matched as a literal character and the zone
         * is fixed to UTC, so a timestamp written with a numeric offset fails to parse.
         */
        private val dateFormat get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /** Parse from SelraTor API response JSON. */
        fun fromJson(json: JSONObject): ProrationPreview {
            // A null fallback means an absent key skips parsing entirely instead of trying to
            // parse an empty string.
            val nextBillingDateStr = json.optString("next_billing_date", null)
            val nextBillingDate = nextBillingDateStr?.let {
                // Parse errors are logged and turned into null rather than thrown, so a malformed
                // date never stops the rest of the preview from being built.
                try { dateFormat.parse(it) } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse next billing date '$it': ${e.message}")
                    null
                }
            }

            return ProrationPreview(
                currentPriceId = json.optString("current_price_id", ""),
                newPriceId = json.optString("new_price_id", ""),
                immediateAmountCents = json.optInt("immediate_amount_cents", 0),
                formattedImmediateAmount = json.optString("formatted_immediate_amount", "$0.00"),
                proratedCreditCents = json.optInt("prorated_credit_cents", 0),
                proratedChargeCents = json.optInt("prorated_charge_cents", 0),
                nextBillingDate = nextBillingDate,
                currency = json.optString("currency", "usd"),
                isUpgrade = json.optBoolean("is_upgrade", true)
            )
        }
    }
}
