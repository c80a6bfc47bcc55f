/*
 * Holds one task's summary for kotlinx.serialization; only id is required, and missing fields
 * decode as empty strings or zero.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class TaskCard(
    val id: Long,
    val type: String = "",
    val typeLabel: String = "",
    val status: String = "",
    val progress: Int = 0,
    val processed: Long = 0,
    val total: Long = 0,
)
