/*
 * Serializable claim reply: device token, expiry kept as a string, PC name.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class PairClaimResponse(
    val device_token: String,
    val expires_in: String,
    val pc_name: String,
)
