/*
 * Serializable record holding one asset's file metadata and request URL.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when input omits any field except id.
 */
@Serializable
data class AssetCard(
    val id: Long,
    val fileName: String = "",
    val assetType: String = "",
    val size: Long = 0,
    val modifiedAt: String = "",
    val path: String = "",
    val requestUrl: String = ""
)
