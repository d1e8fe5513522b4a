/*
 * Holds a component's rendering needs as boolean flags plus named unsupported features; every
 * field defaults to false or empty.
 */
package io.selrator.core.models

data class ComponentCapabilities(
    val requiresWebView: Boolean = false,
    val hasGradient: Boolean = false,
    val hasCSSAnimations: Boolean = false,
    val hasTransforms: Boolean = false,
    val hasFilters: Boolean = false,
    val hasShadows: Boolean = false,
    val unsupportedFeatures: List<String> = emptyList()
)
