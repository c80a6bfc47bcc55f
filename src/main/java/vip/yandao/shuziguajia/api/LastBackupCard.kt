package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * 最近备份卡片
 */
@Serializable
data class LastBackupCard(
    val backupId: String,
    val at: String,
    val size: Long? = null,
    val type: String = ""
)
