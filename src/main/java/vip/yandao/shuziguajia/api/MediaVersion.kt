/*
 * Describes one stored variant of a media file as a serializable record.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding input that omits it still succeeds.
 */
@Serializable
data class MediaVersion(
    val id: Long = 0,
    val fileName: String = "",
    val versionKind: String = "",
    val processingVersion: Int = 0,
    val size: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val path: String = "",
    val derivedAt: String? = null,
    val isOriginal: Boolean = false,
    val requestUrl: String = "",
)
