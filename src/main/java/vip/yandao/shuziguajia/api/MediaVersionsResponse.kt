/*
 * Carries one asset ID with its list of media versions.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as assetId 0 and an empty versions list.
 */
@Serializable
data class MediaVersionsResponse(
    val assetId: Long = 0,
    val versions: List<MediaVersion> = emptyList(),
)
