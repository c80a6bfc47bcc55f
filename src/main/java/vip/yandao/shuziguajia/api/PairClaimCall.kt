package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 配对申领流程。
 *
 * @param url 请求 URL
 * @param method HTTP method
 * @param body 请求体 JSON 字符串（为 null 但方法非 GET 时用空对象 "{}" 占位）
 * @param token 非 null 时携带 Bearer 头
 *
 * 错误语义：
 * - HTTP 非 2xx / data 为空 → [IllegalStateException]（带 message）
 * - 网络不可达 → [MobileApi.PcOfflineException]
 */
internal suspend fun pairClaimCall(
    api: MobileApi,
    url: String,
    method: String,
    body: String?,
    token: String?,
): PairClaimResponse {
    val request = Request.Builder()
        .url(url)
        .apply {
            if (method == "GET") {
                get()
            } else {
                // OkHttp rejects a null body for methods such as POST, so a missing body is sent
                // as an empty JSON object.
                method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
            }
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }
        .build()

    return try {
        // use closes the response even when error() below throws, so every path releases it.
        api.http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(api.parseMessage(text, resp.code))
            val envelope = api.json.decodeFromString(ApiEnvelope.serializer(PairClaimResponse.serializer()), text)
            envelope.data ?: error(envelope.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        // error() throws IllegalStateException; rethrowing it here keeps server messages out of
        // the network-cause check.
        throw e
    } catch (e: Exception) {
        // 取最底层原因，网络不可达视为 PC 离线
        var cause: Throwable? = e
        // Walks to the root cause, stopping at a self-referencing cause; an IOException wrapping a
        // SocketTimeoutException ends at the timeout.
        while (cause != null && cause.cause != null && cause.cause != cause) cause = cause.cause
        if (cause is UnknownHostException ||
            cause is ConnectException ||
            cause is SocketTimeoutException ||
            cause is NoRouteToHostException
        ) {
            throw MobileApi.PcOfflineException()
        }
        throw e
    }
}
