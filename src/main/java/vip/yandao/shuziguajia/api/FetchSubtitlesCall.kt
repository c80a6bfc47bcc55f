/*
 * Runs one blocking HTTP call on the IO dispatcher and unwraps the subtitles payload from its JSON
 * envelope. Business failures surface as IllegalStateException with a message; failures whose
 * innermost cause is a network error become MobileApi.PcOfflineException.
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
 * 字幕请求。
 *
 *   - HTTP 非 2xx：parseMessage 取 PC 返回的错误信息
 *   - envelope.data=null：throw IllegalStateException（message 为空时用"空响应"）
 *
 * 错误统一适配：根因为网络错 → PcOfflineException / 其余异常直传。
 */
internal suspend fun fetchSubtitlesCall(
    url: String,
    method: String,
    requestBody: String?,
    token: String?,
    api: MobileApi,
): MediaSubtitlesResponse = withContext(Dispatchers.IO) {
    val mediaType = "application/json".toMediaType()
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        // Any non-GET method gets a JSON body; a null requestBody is sent as "{}" so methods such
        // as POST still carry one. For GET, requestBody is ignored.
        builder.method(method, (requestBody ?: "{}").toRequestBody(mediaType))
    }
    if (token != null) {
        builder.header("Authorization", "Bearer $token")
    }
    try {
        // use closes the response on every path; a missing body becomes an empty string, which is
        // what parseMessage then receives on an error status.
        api.http.newCall(builder.build()).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(api.parseMessage(bodyText, response.code))
            }
            val env = api.json.decodeFromString(
                ApiEnvelope.serializer(MediaSubtitlesResponse.serializer()),
                bodyText,
            )
            env.data ?: throw IllegalStateException(env.message.ifEmpty { "空响应" })
        }
    } catch (e: Exception) {
        if (e is IllegalStateException) throw e // parseMessage / data=null 的业务错直接抛
        // 根因为网络层错误时视为 PC 离线
        var c: Throwable = e
        // Walks to the innermost cause, stopping where a cause points to itself; e.g. an
        // IOException wrapping a ConnectException ends at the ConnectException and yields
        // PcOfflineException.
        while (c.cause != null && c.cause !== c) {
            c = c.cause!!
        }
        if (c is UnknownHostException ||
            c is ConnectException ||
            c is SocketTimeoutException ||
            c is NoRouteToHostException) throw MobileApi.PcOfflineException() else throw e
    }
}
