/*
 * Serializable holder of three media URLs and an expiry; missing fields decode as empty strings or
 * 600 seconds.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class MediaLinkResponse(
    val requestUrl: String = "",
    val probeUrl: String = "",
    val compatUrl: String = "",
    val expiresInSeconds: Int = 600,
)
