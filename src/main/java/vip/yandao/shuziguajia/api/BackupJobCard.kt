/*
 * Serializable record of one backup job, where only id is required and missing fields default to
 * empty or null.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class BackupJobCard(
    val id: Long,
    val backupId: String = "",
    val status: String = "",
    val type: String = "",
    val at: String = "",
    val size: Long? = null,
)
