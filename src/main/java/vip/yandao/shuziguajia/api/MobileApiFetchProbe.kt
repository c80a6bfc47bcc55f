/*
 * Issues one HTTP request and returns the MediaProbeInfo from the data field of the ApiEnvelope
 * response. Non-success status and absent data raise IllegalStateException carrying a message.
 * Exceptions whose innermost cause is a host, connect, timeout or route failure become
 * MobileApi.PcOfflineException.
 */
package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// 发起请求并解包 ApiEnvelope 中的 MediaProbeInfo

internal suspend fun MobileApi.requestFetchProbe(
    url: String, method: String, body: String?, token: String?
): MediaProbeInfo {
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        builder.method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    try {
        // use closes the response once the body is read, whether decoding returns normally or
        // throws.
        return http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException(parseMessage(text, resp.code))
            val env = json.decodeFromString(ApiEnvelope.serializer(MediaProbeInfo.serializer()), text)
            // An envelope that decodes but has no data fails here with the server message or
            // "空响应".
            env.data ?: throw IllegalStateException(env.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        // Passed through untouched so HTTP and envelope errors keep their messages.
        throw e
    } catch (e: Exception) {
        // 根因是网络不可达时视为 PC 离线
        var cur: Throwable = e
        while (cur.cause != null && cur.cause != cur) cur = cur.cause!!
        // The cause found by the loop above, not the outer exception, decides whether the PC is
        // treated as offline.
        val isNetwork = cur is UnknownHostException ||
            cur is ConnectException ||
            cur is SocketTimeoutException ||
            cur is NoRouteToHostException
        if (isNetwork) throw MobileApi.PcOfflineException()
        throw e
    }
}
