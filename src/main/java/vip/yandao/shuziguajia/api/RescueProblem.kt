/*
 * Serializable problem record where every field has a default: severity is info, fix is null.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class RescueProblem(
    val type: String = "",
    val severity: String = "info",
    val label: String = "",
    val fix: String? = null,
)
