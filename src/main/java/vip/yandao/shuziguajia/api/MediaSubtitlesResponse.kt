/*
 * Serializable record pairing a media asset's file details with its subtitle list.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON missing any key.
 */
@Serializable
data class MediaSubtitlesResponse(
    val assetId: Long = 0,
    val fileName: String = "",
    val size: Long = 0,
    val subtitles: List<SubtitleInfo> = emptyList()
)
