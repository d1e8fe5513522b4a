package io.selrator.core.models

/**
 * テキストのタイポグラフィ設定を表すモデル。
 */
data class Typography(
    val fontFamily: String? = null,
    val fontSize: Float? = null,
    val fontWeight: Int? = null,
    val fontStyle: String? = null,
    val lineHeight: Float? = null,
    val letterSpacing: Float? = null,
    val textAlign: String? = null,
    val textDecoration: String? = null,
    val textTransform: String? = null,
    val color: String? = null,
    val resolvedColor: String? = null,
    val textColorObj: TextColorObject? = null
) {
    /**
     * resolvedColor > textColorObj?.effectiveColor > color の順で優先します。
     */
    val effectiveColor: String?
        get() = resolvedColor ?: textColorObj?.effectiveColor ?: color
}
