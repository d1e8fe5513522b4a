/*
 * Resolves conditional property values held as plain maps: a dynamic value is a map marked with
 * _isDynamic whose values list pairs a rootGroup condition tree with a result, plus a default.
 * processFullComponent walks a component's known nested maps and its children, handing each
 * property map to processComponentProperties, which sends marked maps to evaluateDynamicValue.
 * That method tests each entry's tree through evaluateConditionGroup and evaluateSingleCondition
 * against the variables map. The create helpers build the same map shapes, giving each node a
 * fresh random id, so trees built here evaluate the same way as parsed ones.
 */
package io.selrator.core

import java.util.UUID

/**
 * Dynamic values engine for evaluating conditional properties.
 */
object DynamicValues {
    /** Check if a value is a dynamic value object */
    @JvmStatic
    fun isDynamicValue(value: Any?): Boolean {
        // Only a map can be marked, and the marker must be the Boolean true, so a string "true"
        // does not count.
        if (value !is Map<*, *>) return false
        return value["_isDynamic"] == true
    }

    /** Evaluate a dynamic value given variable context */
    @JvmStatic
    fun evaluateDynamicValue(dynamicValue: Map<String, Any?>, variables: Map<String, Any>): Any? {
        // A missing or wrongly typed values list falls straight back to the default, as does a
        // list in which no entry matches.
        @Suppress("UNCHECKED_CAST")
        val values = dynamicValue["values"] as? List<Map<String, Any?>> ?: return dynamicValue["default"]

        // Entries are tried in order and the first whose tree holds wins; for entries [age
        // greater_than 18 -> "A", age greater_than 10 -> "B"] and age 20 the result is "A".
        // Entries without a rootGroup map are skipped.
        for (entry in values) {
            @Suppress("UNCHECKED_CAST")
            val rootGroup = entry["rootGroup"] as? Map<String, Any?> ?: continue
            if (evaluateConditionGroup(rootGroup, variables)) {
                return entry["value"]
            }
        }
        return dynamicValue["default"]
    }

    /** Evaluate a condition group recursively */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun evaluateConditionGroup(group: Map<String, Any?>, variables: Map<String, Any>): Boolean {
        // Any logic string other than exactly "AND" is treated as OR, and a missing one defaults
        // to AND.
        val logic = group["logic"] as? String ?: "AND"
        val conditions = group["conditions"] as? List<Map<String, Any?>> ?: emptyList()
        val nestedGroups = group["groups"] as? List<Map<String, Any?>> ?: emptyList()

        // Every condition and subgroup is evaluated before the results are combined, with no
        // short-circuit, and plain conditions and nested groups count equally.
        val conditionResults = conditions.map { evaluateSingleCondition(it, variables) }
        val groupResults = nestedGroups.map { evaluateConditionGroup(it, variables) }
        val allResults = conditionResults + groupResults

        // A group with nothing to test holds, so an empty rootGroup always matches.
        if (allResults.isEmpty()) return true
        // With logic "OR" and results [false, true] the group holds, while with "AND" it does not.
        return if (logic == "AND") allResults.all { it } else allResults.any { it }
    }

    /** Evaluate a single condition */
    @Suppress("UNCHECKED_CAST")
    private fun evaluateSingleCondition(condition: Map<String, Any?>, variables: Map<String, Any>): Boolean {
        // A condition without a usable, non-empty variable name never holds, whatever its
        // operator.
        val variableName = condition["variableName"] as? String ?: return false
        if (variableName.isEmpty()) return false

        val varValue = ValueUtils.getNestedValue(variables, variableName)
        val compareValue = condition["value"]
        // A condition with no operator compares for equality, and an unknown operator string falls
        // to the else branch and never holds.
        val operator = condition["operator"] as? String ?: "equals"

        return when (operator) {
            "equals" -> ValueUtils.isEqual(varValue, compareValue)
            "not_equals" -> !ValueUtils.isEqual(varValue, compareValue)
            "greater_than" -> ValueUtils.toDouble(varValue) > ValueUtils.toDouble(compareValue)
            "less_than" -> ValueUtils.toDouble(varValue) < ValueUtils.toDouble(compareValue)
            "greater_than_or_equal" -> ValueUtils.toDouble(varValue) >= ValueUtils.toDouble(compareValue)
            "less_than_or_equal" -> ValueUtils.toDouble(varValue) <= ValueUtils.toDouble(compareValue)
            "contains" -> {
                // contains is a case-insensitive substring test on the stringified values, so
                // "Premium Plan" contains "plan"; a missing variable never contains anything.
                if (varValue == null) false
                else ValueUtils.stringify(varValue).lowercase().contains(ValueUtils.stringify(compareValue).lowercase())
            }
            "exists" -> varValue != null && ValueUtils.stringify(varValue).isNotEmpty()
            else -> false
        }
    }

    /** Process all properties of a component and evaluate dynamic values */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun processComponentProperties(properties: Map<String, Any?>?, variables: Map<String, Any>): Map<String, Any?> {
        // A null property map yields an empty map rather than null, so callers can always store
        // the result.
        if (properties == null) return emptyMap()

        val processed = mutableMapOf<String, Any?>()
        for ((key, value) in properties) {
            // The dynamic check comes first, so a marked map is replaced by its resolved value
            // instead of being walked as an ordinary map. Other nested maps are resolved
            // recursively, and lists and scalars are copied as they are.
            processed[key] = when {
                isDynamicValue(value) -> evaluateDynamicValue(value as Map<String, Any?>, variables)
                value is Map<*, *> -> processComponentProperties(value as Map<String, Any?>, variables)
                else -> value
            }
        }
        return processed
    }

    /** Process a full component including all nested objects */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun processFullComponent(component: Map<String, Any?>, variables: Map<String, Any>): Map<String, Any?> {
        // The copy is shallow, so keys not handled below keep the very objects of the input.
        val result = component.toMutableMap()

        // Only these keys are resolved as property maps. Apart from visible and children, any key
        // outside this list is passed through unresolved.
        val nestedKeys = listOf(
            "properties", "appearance", "size", "layout", "border", "shadow",
            "containerLayout", "selectedAppearance", "selectedProperties",
            "selectedLayout", "selectedSize", "activeAppearance",
            "completedAppearance", "tapBehavior"
        )

        for (key in nestedKeys) {
            val nested = component[key] as? Map<String, Any?> ?: continue
            result[key] = processComponentProperties(nested, variables)
        }

        // Handle top-level dynamic visible property
        if (isDynamicValue(component["visible"])) {
            result["visible"] = evaluateDynamicValue(component["visible"] as Map<String, Any?>, variables)
        }

        // Handle children recursively
        val children = component["children"] as? List<Map<String, Any?>>
        // Children are resolved depth first with the same variables, and a missing or non-list
        // children value is left as it was.
        if (children != null) {
            result["children"] = children.map { processFullComponent(it, variables) }
        }

        return result
    }

    // MARK: - Condition Tree Helpers

    /** Create a new condition group */
    @JvmStatic
    fun createConditionGroup(logic: String = "AND"): MutableMap<String, Any?> {
        // The lists are mutable so callers can append conditions and subgroups to the returned
        // group in place.
        return mutableMapOf(
            "id" to UUID.randomUUID().toString(),
            "logic" to logic,
            "conditions" to mutableListOf<Map<String, Any?>>(),
            "groups" to mutableListOf<Map<String, Any?>>()
        )
    }

    /** Create a new single condition */
    @JvmStatic
    fun createCondition(variableName: String, operator: String, value: Any?): Map<String, Any?> {
        return mapOf(
            "id" to UUID.randomUUID().toString(),
            "type" to "variable",
            "variableName" to variableName,
            "operator" to operator,
            "value" to value
        )
    }

    /** Create a simple value entry from a single condition */
    @JvmStatic
    fun createSimpleValueEntry(variableName: String, operator: String, value: Any?, returnValue: Any?): Map<String, Any?> {
        // The single condition is wrapped in an AND group, which for one condition holds exactly
        // when that condition does.
        val condition = createCondition(variableName, operator, value)
        val group = mapOf(
            "id" to UUID.randomUUID().toString(),
            "logic" to "AND",
            "conditions" to listOf(condition),
            "groups" to emptyList<Map<String, Any?>>()
        )
        return mapOf(
            "id" to UUID.randomUUID().toString(),
            "rootGroup" to group,
            "value" to returnValue
        )
    }

    /** Create a new DynamicValue wrapper */
    @JvmStatic
    fun createDynamicValue(defaultValue: Any?, values: List<Map<String, Any?>> = emptyList()): Map<String, Any?> {
        // The _isDynamic marker is what isDynamicValue checks, so maps built here are resolved by
        // processComponentProperties and processFullComponent.
        return mapOf(
            "_isDynamic" to true,
            "default" to defaultValue,
            "values" to values
        )
    }
}
