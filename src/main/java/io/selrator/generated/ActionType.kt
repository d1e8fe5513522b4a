/*
 * Maps action strings to enum constants, each of which holds its snake_case value. fromString
 * resolves a string in three stages: an exact value match, then a few fixed aliases, then a name
 * comparison that ignores case. It returns null when no stage matches.
 */
package io.selrator.generated

enum class ActionType(val value: String) {
    PURCHASE("purchase"),
    RESTORE("restore"),
    CLOSE("close"),
    OPEN_URL("open_url"),
    OPEN_TERMS("open_terms"),
    OPEN_PRIVACY("open_privacy"),
    DEEPLINK("deeplink"),
    SHOW_PAYWALL("show_paywall"),
    SHOW_SURVEY("show_survey"),
    NATIVE_SHARE("native_share"),
    COPY_CLIPBOARD("copy_to_clipboard"),
    CUSTOM_EVENT("custom_event"),
    JOURNEY_NEXT("journey_next"),
    JOURNEY_PREVIOUS("journey_previous"),
    SET_SELECTED("set_selected"),
    OAUTH("oauth"),
    NONE("none"),
    FIRE_CONFETTI("fire_confetti"),
    SELECT_PRODUCT("select_product"),
    UPDATE_VARIABLE("update_variable"),
    MANAGE_SUBSCRIPTION("manage_subscription"),
    REQUEST_REFUND("request_refund"),
    UPGRADE_SUBSCRIPTION("upgrade_subscription"),
    DOWNGRADE_SUBSCRIPTION("downgrade_subscription"),
    EXECUTE_ACTION("execute_action"),
    WEBHOOK("webhook"),
    SEND_INAPP("send_inapp"),
    SEND_NOTIFICATION("send_notification"),
    UPDATE_USER_PROPERTY("update_user_property"),
    ADD_TO_SEGMENT("add_to_segment"),
    GRANT_CURRENCY("grant_currency");

    companion object {
        /**
         * For example, "dismiss" has no exact value match, so the alias table gives CLOSE.
         * "Restore" fails the exact match and the aliases, and then matches RESTORE once
         * lowercased. Aliases are checked only after exact values, so they never override a real
         * value.
         */
        fun fromString(value: String): ActionType? {
            return values().find { it.value == value }
                ?: when (value) {
                    "terms" -> OPEN_TERMS
                    "privacy" -> OPEN_PRIVACY
                    "dismiss" -> CLOSE
                    "custom" -> CUSTOM_EVENT
                    "share" -> NATIVE_SHARE
                    else -> values().find { it.name.lowercase().replace("_", "") == value.lowercase().replace("-", "_").replace("_", "") }
                }
        }
    }
}
