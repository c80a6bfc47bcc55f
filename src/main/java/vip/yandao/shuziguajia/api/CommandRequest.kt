/*
 * Serializable command message: a type name plus a string-to-string payload, empty by default.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandRequest(
    val type: String,
    val payload: Map<String, String> = emptyMap()
)
