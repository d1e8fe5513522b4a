/*
 * Holds one node of a paywall layout tree as an immutable value: an id and type string, free-form
 * JSON properties, grouped style settings, optional state-specific overrides and nested children
 * of the same type. Only id and type must be supplied; every other field has a default, so sparse
 * input still yields a complete node.
 */
package io.selrator.core.models

/**
 * Being a data class, equals and hashCode compare every field, recursing through children, and
 * copy() derives changed nodes. A null children list and an empty one are unequal, and the
 * selected and state overrides default to null rather than repeating the base values.
 */
data class PaywallComponent(
    val id: String,
    val type: String,
    val name: String? = null,
    val templateId: String? = null,
    val properties: Map<String, kotlinx.serialization.json.JsonElement> = emptyMap(),
    val appearance: Appearance = Appearance(),
    val layout: Layout = Layout(),
    val size: Size = Size(),
    val children: List<PaywallComponent>? = null,
    val visible: Boolean = true,
    val componentLevel: String = "atomic",
    val role: String? = null,
    val border: BorderConfig? = null,
    val shadow: Shadow? = null,
    val transform: Transform? = null,

    // Selected state overrides (for interactive components)
    val selectedProperties: Map<String, kotlinx.serialization.json.JsonElement>? = null,
    val selectedAppearance: Appearance? = null,
    val selectedLayout: Layout? = null,
    val selectedSize: Size? = null,

    // State-based overrides
    /** Style overrides applied when the component is in an "active" state */
    val activeAppearance: Appearance? = null,
    /** Style overrides applied when the component is in a "completed" state */
    val completedAppearance: Appearance? = null,

    // Composite reference
    val compositeType: String? = null,

    // Position
    val absolutePosition: AbsolutePosition? = null,

    // Optional schema fields (all nullable)
    val position: Position? = null,
    val zIndex: Int? = null,
    val interaction: InteractionMetadata? = null,
    val visibility: VisibilityMetadata? = null,
    val analytics: AnalyticsMetadata? = null,
    val tapBehavior: TapBehavior? = null,
    val typography: Typography? = null,
    val capabilities: ComponentCapabilities? = null,
)
