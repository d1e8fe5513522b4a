/*
 * Turns a transform dictionary into a map that always holds all eleven FIELDS keys. Each value is
 * a finite Double or null, and one bad value fails the whole transform.
 */
package io.selrator.core.decode

import kotlin.collections.LinkedHashMap

/**
 * Transform decoder. Strict-fails when ANY present field is non-numeric or
 * non-finite. A partial transform with garbage values nils the entire
 * transform.
 */
object TransformDecoder {
    private val FIELDS = listOf(
        "rotation", "rotationX", "rotationY",
        "scaleX", "scaleY",
        "translateX", "translateY",
        "skewX", "skewY",
        "anchorX", "anchorY",
    )

    fun parseTransform(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null
        val out = LinkedHashMap<String, Any?>()
        for (field in FIELDS) {
            val raw = dict[field]
            if (raw == null) {
                out[field] = null
                continue
            }
            // Booleans are rejected and integers are widened, so 2 becomes 2.0. NaN or infinity
            // rejects everything.
            if (raw is Boolean) return null
            val d = (raw as? Number ?: return null).toDouble()
            if (!d.isFinite()) return null
            out[field] = d
        }
        return out
    }
}
