/*
 * Checks a size map with optional width and height. Each is decoded by decodeDimension into a
 * Result that tells an absent dimension (null value, not invalid) apart from a rejected one, and a
 * rejected one makes parseSize return null.
 */
package io.selrator.core.decode

object SizeDecoder {
    private val KEYWORDS = setOf("auto", "fill", "hug")

    /**
     * Strictly decodes a size object. Returns `null` when [input] is
     * malformed or any dimension fails strict parsing. Empty `{}` is valid —
     * all dimensions are optional.
     */
    @Suppress("ReturnCount")
    fun parseSize(input: Any?): Map<String, Any?>? {
        val dict = input as? Map<*, *> ?: return null

        val width = decodeDimension(dict["width"])
        if (width.invalid) return null

        val height = decodeDimension(dict["height"])
        if (height.invalid) return null

        // An empty map gives both keys mapped to null.
        return mapOf(
            "width" to width.value,
            "height" to height.value,
        )
    }

    private data class Result(
        val invalid: Boolean,
        val value: String?,
    )

    private fun decodeDimension(raw: Any?): Result {
        if (raw == null) return Result(invalid = false, value = null)
        // Keywords are matched case-insensitively before falling back to length parsing
        if (raw is String) {
            // Trimming and lowercasing apply only to the keyword check, so " Fill " becomes
            // "fill", while any other string goes to LengthDecoder unchanged.
            val keyword = raw.trim().lowercase()
            if (keyword in KEYWORDS) return Result(invalid = false, value = keyword)
        }
        val parsed = LengthDecoder.parseLength(raw) ?: return Result(invalid = true, value = null)
        return Result(invalid = false, value = parsed)
    }
}
