/*
 * Serializable record of a task's id, type, status, progress, error and result; defaults let
 * missing fields decode.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskDetail(
    val id: Long = 0,
    val type: String = "",
    val typeLabel: String = "",
    val status: String = "",
    val progress: Int = 0,
    val error: String? = null,
    val result: RescueTaskResult? = null
)
