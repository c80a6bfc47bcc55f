/*
 * Serializable PC status; only pc_online and pc_name lack defaults, and the other strings default
 * to empty.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class PcHealth(
    val pc_online: Boolean,
    val pc_name: String,
    val platform: String = "",
    val app_version: String = "",
    val backup_engine: String = "",
)
