package io.selrator.core.models

/**
 * Tap behavior configuration
 */
data class TapBehavior(
    val actions: List<TapAction>? = null,

    /** Whether the tapped block is highlighted */
    val highlightOnTap: Boolean? = null,

    /** Whether a haptic is played when tapped */
    val hapticFeedback: Boolean? = null,

    val hapticType: String? = null,

    /**
     * Transition animation to apply when navigating
     */
    val transition: String? = null,

    /**
     * Duration of the transition animation
     */
    val transitionDuration: Int? = null,

    /**
     * Execution mode of the actions
     */
    val executionMode: String? = null
)
