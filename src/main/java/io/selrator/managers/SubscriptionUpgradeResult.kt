/*
 * Turns a JSON response about a subscription price change into a typed result, filling defaults
 * for absent keys and converting two UTC timestamp strings into Date values. fromJson reads every
 * field with lenient opt lookups and sends the period strings through a local parser that logs and
 * returns null instead of throwing. One formatter in the companion object serves every call.
 */
package io.selrator.managers

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Result of a subscription upgrade/downgrade operation.
 */
data class SubscriptionUpgradeResult(
    val success: Boolean,
    val subscriptionId: String?,
    val upgradeType: String,
    val oldPriceId: String?,
    val newPriceId: String,
    val currentPeriodStart: Date?,
    val currentPeriodEnd: Date?,
    val prorationBehavior: String,
    val errorMessage: String?
) {
    companion object {
        // Date formatter for UTC ISO 8601 timestamps
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            // Without this the literal 'Z' would be ignored and times would be read in the
            // device's zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * Parse a SubscriptionUpgradeResult from a JSON response
         */
        fun fromJson(json: JSONObject): SubscriptionUpgradeResult {
            // Helper function to parse dates
            fun parseDate(dateString: String?, label: String): Date? {
                if (dateString == null) return null
                // An offset like +00:00 or fractional seconds throws here, so only that date
                // becomes null.
                return try {
                    dateFormat.parse(dateString)
                } catch (e: Exception) {
                    Log.w("SubscriptionUpgradeResult", "Failed to parse $label '$dateString': ${e.message}")
                    null
                }
            }

            // An absent key gives null, so parseDate returns early without logging.
            val periodStartStr = json.optString("current_period_start", null)
            val periodEndStr = json.optString("current_period_end", null)

            // A missing success flag counts as failure, and missing type or proration fall back to
            // upgrade and create_prorations.
            return SubscriptionUpgradeResult(
                success = json.optBoolean("success", false),
                subscriptionId = json.optString("subscription_id", null),
                upgradeType = json.optString("upgrade_type", "upgrade"),
                oldPriceId = json.optString("old_price_id", null),
                newPriceId = json.optString("new_price_id", ""),
                currentPeriodStart = parseDate(periodStartStr, "period start"),
                currentPeriodEnd = parseDate(periodEndStr, "period end"),
                prorationBehavior = json.optString("proration_behavior", "create_prorations"),
                errorMessage = json.optString("error_message", null)
            )
        }
    }
}
