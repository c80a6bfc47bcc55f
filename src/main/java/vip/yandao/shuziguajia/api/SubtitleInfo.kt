/*
 * Serializable subtitle entry whose fields all default to zero or empty when absent.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class SubtitleInfo(
    val idx: Int = 0,
    val name: String = "",
    val size: Long = 0,
    val requestUrl: String = "",
)
