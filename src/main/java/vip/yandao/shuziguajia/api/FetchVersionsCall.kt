/*
 * Fetches the media versions payload through one blocking call on the IO dispatcher, unwrapping it
 * from the JSON envelope. The method, optional body and optional token shape the request; status,
 * envelope and root-cause checks then decide between returning data and throwing.
 */
package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 媒体版本请求。
 *   - HTTP 非 2xx：parseMessage 取 PC 返回的错误信息
 *   - envelope.data=null：throw IllegalStateException，给上层展示
 *   - 错误统一适配：根因为网络错 → PcOfflineException / 其余异常直传
 */
internal suspend fun fetchVersionsCall(
    url: String,
    method: String,
    requestBody: String?,
    token: String?,
    api: MobileApi,
): MediaVersionsResponse = withContext(Dispatchers.IO) {
    val mediaType = "application/json".toMediaType()
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        builder.method(method, (requestBody ?: "{}").toRequestBody(mediaType))
    }
    if (token != null) {
        // The token is sent as a bearer Authorization header only when present; a null token sends
        // the request without it.
        builder.header("Authorization", "Bearer $token")
    }
    try {
        api.http.newCall(builder.build()).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(api.parseMessage(bodyText, response.code))
            }
            val env = api.json.decodeFromString(
                ApiEnvelope.serializer(MediaVersionsResponse.serializer()),
                bodyText,
            )
            // A 2xx reply with null data still fails; an empty envelope message is replaced by the
            // fixed fallback text.
            env.data ?: throw IllegalStateException(env.message.ifEmpty { "空响应" })
        }
    } catch (e: Exception) {
        if (e is IllegalStateException) throw e // parseMessage 或 data=null 的业务错直接抛
        // 根因为网络层错误时视为 PC 离线
        var c: Throwable = e
        while (c.cause != null && c.cause !== c) {
            c = c.cause!!
        }
        // Only these four root types count as offline; an exception whose root is something else,
        // such as a decoding failure, is rethrown as caught.
        if (c is UnknownHostException ||
            c is ConnectException ||
            c is SocketTimeoutException ||
            c is NoRouteToHostException) throw MobileApi.PcOfflineException() else throw e
    }
}
