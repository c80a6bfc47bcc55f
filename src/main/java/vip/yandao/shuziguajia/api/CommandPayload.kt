/*
 * Describes one serializable command message: a non-null kind, plus optional fields for job, task,
 * links, counts, status and results.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts messages that leave out any field.
 */
@Serializable
data class CommandPayload(
    val kind: String = "",
    val jobId: Long? = null,
    val taskId: Long? = null,
    val note: String? = null,
    val downloadUrl: String? = null,
    val uploadUrl: String? = null,
    val count: Int? = null,
    val results: List<AssetCard> = emptyList(),
    val status: String? = null,
    val cancelled: Boolean? = null,
    val fileName: String? = null,
    val applied: Boolean? = null
)
