/*
 * Requests a media playback link as one blocking call on the IO dispatcher and returns
 * MediaLinkResponse from the JSON envelope. Request building, status check, envelope unwrapping
 * and root-cause mapping to MobileApi.PcOfflineException follow the same sequence as the other
 * calls here.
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

/** 媒体播放地址请求。 */
internal suspend fun mediaLinkCall(
    url: String,
    method: String,
    requestBody: String?,
    token: String?,
    api: MobileApi,
): MediaLinkResponse = withContext(Dispatchers.IO) {
    val mediaType = "application/json".toMediaType()
    val builder = Request.Builder().url(url)
    // GET sends no body; other methods send requestBody, or "{}" when it is null, as
    // application/json.
    if (method == "GET") builder.get() else builder.method(method, (requestBody ?: "{}").toRequestBody(mediaType))
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        api.http.newCall(builder.build()).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) error(api.parseMessage(bodyText, response.code))
            val env = api.json.decodeFromString(ApiEnvelope.serializer(MediaLinkResponse.serializer()), bodyText)
            // The payload is the block's value, which use and withContext pass out as the
            // function's result.
            env.data ?: error(env.message.ifEmpty { "空响应" })
        }
    } catch (e: Exception) {
        if (e is IllegalStateException) throw e // parseMessage / data=null 的业务错直接抛
        // 根因为网络层错误时正规化为 PcOfflineException
        var c: Throwable = e
        while (c.cause != null && c.cause !== c) {
            c = c.cause!!
        }
        // For example, an IOException from execute whose cause chain ends in UnknownHostException
        // becomes PcOfflineException.
        if (c is UnknownHostException ||
            c is ConnectException ||
            c is SocketTimeoutException ||
            c is NoRouteToHostException) throw MobileApi.PcOfflineException()
        throw e
    }
}
