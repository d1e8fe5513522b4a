/*
 * Proration modes, each paired with a lowercase snake_case string value.
 */
package io.selrator.managers

enum class ProrationBehavior(val value: String) {
    CREATE_PRORATIONS("create_prorations"),
    NONE("none"),
    ALWAYS_INVOICE("always_invoice")
}
