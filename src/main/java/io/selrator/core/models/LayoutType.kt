/*
 * Names the three sizing modes a Layout width or height can take.
 */
package io.selrator.core.models

enum class LayoutType {
    FILL,
    FIXED,
    HUG
}
