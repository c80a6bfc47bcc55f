/*
 * Serializable response shape with a code, a message and an optional payload that is null when
 * absent.
 */
package vip.yandao.shuziguajia.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val message: String,
    val data: T? = null
)
