package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * 设备信息
 */
@Serializable
data class DeviceInfo(
    val device_id: String,
    val device_name: String,
    val platform: String = "android",
    val public_key: String = "",
    val capabilities: List<String> = listOf("search", "task", "transfer", "backup_view"),
    val source: String? = null,
)
