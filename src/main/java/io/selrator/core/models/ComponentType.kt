/*
 * Lists the fixed set of component kinds as plain constants with no fields or behavior.
 */
package io.selrator.core.models

enum class ComponentType {
    /**
     * Each constant's ordinal follows its position here, so inserting or reordering entries
     * changes ordinal values and sort order.
     */
    TEXT, BUTTON, IMAGE, STACK, SPACER, DIVIDER,
    BADGE, PACKAGE, ICON, SHAPE, BACKGROUND,
    TOGGLE, FEATURE_LIST, COMPARISON_TABLE, TABS, SOCIAL_PROOF,
    FOOTER, VIDEO, LOTTIE, GIF,
    CAROUSEL, ACCORDION, SLIDER, COUNTDOWN, CONFETTI,
    HORIZONTAL_PRODUCTS, VERTICAL_PRODUCTS, FIXED_HEADER, FIXED_FOOTER,
    CHECKBOX, SEGMENTED_PICKER, BLUR_VIEW, SLIDES, GRADIENT_MESH,
    NAVBAR_LAYOUT, NAVIGATION, DELAYED_X, REVIEW, WEBP,
    PARTICLE_SYSTEM, PROGRESS_LOADER, CHART_CURVE,
    SINGLE_CHOICE_GRID, MULTI_CHOICE_GRID, DRAWER_MODAL,
    TIMELINE, TEXT_INPUT, STAR_RATING_INPUT, NPS_SCALE, OAUTH_BUTTON,
    PROGRESS_STEPPER
}
