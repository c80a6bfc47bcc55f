package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

// 媒体技术信息

@Serializable
data class MediaProbeInfo(
    val assetId: Long = 0,
    val fileName: String = "",
    val container: String = "",
    val duration: Double = 0.0,
    val totalBitrate: Long = 0,
    val size: Long = 0,
    val video: List<ProbeStream> = emptyList(),
    val audio: List<ProbeStream> = emptyList(),
    val subtitle: List<ProbeStream> = emptyList(),
    val streams: List<ProbeStream> = emptyList(),
)
