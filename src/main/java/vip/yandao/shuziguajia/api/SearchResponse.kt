/*
 * Serializable search reply; every field has an empty or zero default, so a payload that omits
 * keys still decodes.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val query: String = "",
    val confidence: String = "",
    val results: List<AssetCard> = emptyList(),
    val searchTimeMs: Long = 0,
    val costLevel: Int = 0,
)
