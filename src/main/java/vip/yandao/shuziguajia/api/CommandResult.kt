/*
 * Serializable command outcome; every field has a default, so JSON missing any key still decodes.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandResult(
    val commandId: Long = 0,
    val type: String = "",
    val status: String = "",
    val result: CommandPayload? = null
)
