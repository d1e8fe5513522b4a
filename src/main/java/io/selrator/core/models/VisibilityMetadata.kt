package io.selrator.core.models

/**
 * オブジェクト単位の可視性制御メタデータ。
 * 条件・デバイス・方向・個別非表示などを表現します。
 */
data class VisibilityMetadata(
    val condition: String? = null,
    val deviceTypes: List<String>? = null,
    val orientations: List<String>? = null,
    val hidden: Boolean? = null
)
