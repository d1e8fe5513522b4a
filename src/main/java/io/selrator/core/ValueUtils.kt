/*
 * Value helpers shared by the template, tag, filter and condition code: dot-path lookup, truthiness,
 * numeric coercion, string forms and the condition operators.
 */
package io.selrator.core

import org.json.JSONObject

object ValueUtils {

    /** Exact key first, then a walk through nested maps along the dot path; null when a step misses. */
    @JvmStatic
    fun getNestedValue(vars: Map<String, Any?>, path: String): Any? {
        if (vars.containsKey(path)) return vars[path]
        var current: Any? = vars
        for (part in path.split(".")) current = (current as? Map<*, *>)?.get(part) ?: return null
        return current
    }

    /** Null, false and "" are falsy, as for the default filter; 0 and empty lists are truthy. */
    @JvmStatic
    fun isTruthy(value: Any?): Boolean = when (value) {
        null -> false
        is Boolean -> value
        is String -> value.isNotEmpty()
        else -> true
    }

    /** Numbers as they are, booleans as 1/0, strings parsed; anything else (and null) is 0. */
    @JvmStatic
    fun toDouble(value: Any?): Double = when (value) {
        is Number -> value.toDouble()
        is Boolean -> if (value) 1.0 else 0.0
        is String -> value.trim().toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    /** Two nulls are equal; otherwise the string forms decide, so 3, 3.0 and "3" are equal. */
    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean =
        if (a == null || b == null) a == b else stringify(a) == stringify(b)

    /** Null is "", whole numbers drop their fraction and lists join with commas. */
    @JvmStatic
    fun stringify(value: Any?): String = XFlowFilters.jsString(value)

    /** As [stringify], but a map is written whole as JSON text. */
    @JvmStatic
    fun stringifyForVariable(value: Any?): String =
        if (value is Map<*, *>) JSONObject(value).toString() else stringify(value)

    /** The operators of a post-purchase action condition, as the dynamic-value conditions name them. */
    @JvmStatic
    fun evaluateConditionOperator(operator: String, current: Any?, expected: Any?): Boolean {
        val value = if (current == JSONObject.NULL) null else current
        val target = if (expected == JSONObject.NULL) null else expected
        return when (operator) {
            "equals" -> isEqual(value, target)
            "not_equals" -> !isEqual(value, target)
            "greater_than" -> toDouble(value) > toDouble(target)
            "less_than" -> toDouble(value) < toDouble(target)
            "greater_than_or_equal" -> toDouble(value) >= toDouble(target)
            "less_than_or_equal" -> toDouble(value) <= toDouble(target)
            "contains" -> value != null && stringify(value).lowercase().contains(stringify(target).lowercase())
            "exists" -> value != null && stringify(value).isNotEmpty()
            else -> false
        }
    }
}
