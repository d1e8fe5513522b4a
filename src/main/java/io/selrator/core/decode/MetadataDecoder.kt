/*
 * Passes maps through as the same instance without copying them; empty maps are accepted too.
 */
package io.selrator.core.decode

/**
 * Normalises arbitrary `metadata` blobs.
 * Returns the dict unchanged when it's a JSON object; null otherwise
 * (arrays and non-object inputs are rejected).
 */
object MetadataDecoder {

  fun parseMetadata(input: Any?): JsonObject? {
    if (input == null) return null
    if (input is List<*>) return null
    @Suppress("UNCHECKED_CAST")
    return if (input is Map<*, *>) input as JsonObject else null
  }
}
