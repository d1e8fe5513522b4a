/*
 * Enum with exactly two constants, CLOSE and KEEP_OPEN, and no further behavior.
 */
package io.selrator.core

enum class PostPurchaseBehavior { CLOSE, KEEP_OPEN }
