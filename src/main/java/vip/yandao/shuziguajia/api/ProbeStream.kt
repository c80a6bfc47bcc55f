/*
 * Holds one media stream's details for kotlinx.serialization to decode, and every property has a
 * default, so input that lacks any key still decodes.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults below, so hdr reads false and bitDepth reads 8 unless the input
 * supplies them.
 */
@Serializable
data class ProbeStream(
    val index: Int = 0,
    val type: String = "",
    val codec: String = "",
    val codecLong: String = "",
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val bitrate: Long? = null,
    val sampleRate: Int? = null,
    val channels: Int? = null,
    val channelLayout: String = "",
    val fps: Double? = null,
    val pixFmt: String = "",        // 视频：像素格式
    val colorSpace: String = "",    // 色彩空间
    val colorTransfer: String = "", // 传输特性
    val colorPrimaries: String = "",// 色彩原色
    val hdr: Boolean = false,
    val bitDepth: Int = 8,
    val language: String = "",
    val title: String = "",
    val startTime: Double = 0.0
)
