package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * 救急/提声 任务结果。
 */
@Serializable
data class RescueTaskResult(
    val assetId: Long? = null,
    val fileName: String? = null,
    val problems: List<RescueProblem> = emptyList(),
    val suggestions: RescueSuggestions? = null,
    val derivedAssetId: Long? = null,
    val fixType: String? = null,
    val newSize: Long? = null,
    val loudnessAfter: Double? = null,
    val note: String? = null,
)
