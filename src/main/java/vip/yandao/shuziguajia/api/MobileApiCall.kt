/*
 * Generic version of the request-and-unwrap routine: it sends the request, decodes ApiEnvelope<T>
 * and returns its data. Errors are split between IllegalStateException (HTTP status or empty data)
 * and MobileApi.PcOfflineException (network root cause).
 */
package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 发起请求并解包 ApiEnvelope 中的数据 */
private suspend inline fun <reified T> MobileApi.requestCall(
    url: String, method: String, body: String?, token: String?
): T {
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        builder.method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    try {
        return http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IllegalStateException(parseMessage(text, resp.code))
            // Because the function is inline with a reified T, serializer<T>() resolves the
            // concrete type at each call site; for example, requestCall<CommandResult> decodes
            // ApiEnvelope<CommandResult>.
            val env = json.decodeFromString(ApiEnvelope.serializer(serializer<T>()), text)
            // A null data field is an error even after HTTP success; the envelope message is used,
            // or "空响应" when that message is empty.
            env.data ?: throw IllegalStateException(env.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        // These are rethrown first so the network check below never reclassifies them.
        throw e
    } catch (e: Exception) {
        // 根因是网络不可达时视为 PC 离线
        var cur: Throwable = e
        while (cur.cause != null && cur.cause != cur) cur = cur.cause!!
        // Only these four root types count as offline. For example, an exception wrapping
        // ConnectException becomes PcOfflineException, while a decoding failure without such a
        // cause is rethrown as is.
        val isNetwork = cur is UnknownHostException ||
            cur is ConnectException ||
            cur is SocketTimeoutException ||
            cur is NoRouteToHostException
        if (isNetwork) throw MobileApi.PcOfflineException()
        throw e
    }
}
