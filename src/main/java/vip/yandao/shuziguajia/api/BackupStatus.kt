/*
 * Describes a PC's backup state and its jobs as one serializable snapshot.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode without error.
 */
@Serializable
data class BackupStatus(
    val pc_online: Boolean = false,
    val pc_name: String = "",
    val restore_readiness_pct: Int = 0,
    val unprotected_data_gb: Double? = null,
    val active_job: BackupJobCard? = null,
    val last_success: LastBackupCard? = null,
    val recent_jobs: List<BackupJobCard> = emptyList()
)
