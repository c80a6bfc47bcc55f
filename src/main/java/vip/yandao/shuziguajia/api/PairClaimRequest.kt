/*
 * Serializable claim payload pairing a code with the claiming device's details.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class PairClaimRequest(
    val code: String,
    val device: DeviceInfo,
)
