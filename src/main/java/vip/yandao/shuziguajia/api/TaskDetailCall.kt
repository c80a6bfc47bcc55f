/*
 * Fetches one task detail over HTTP and unwraps TaskDetail from the data field of an ApiEnvelope.
 * Its flow matches the other call helpers: build the request, execute it, check the status,
 * decode, then sort failures. Server-side problems surface as IllegalStateException, and root
 * causes that mean no network surface as MobileApi.PcOfflineException.
 */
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
 * 单任务详情。
 */
internal suspend fun taskDetailCall(
    api: MobileApi,
    url: String,
    method: String,
    body: String?,
    token: String?,
): TaskDetail {
    val request = Request.Builder()
        .url(url)
        .apply {
            if (method == "GET") {
                get()
            } else {
                method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
            }
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }
        .build()

    return try {
        api.http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check so parseMessage can use it together with
            // the status code.
            if (!resp.isSuccessful) error(api.parseMessage(text, resp.code))
            val envelope = api.json.decodeFromString(ApiEnvelope.serializer(TaskDetail.serializer()), text)
            // A 2xx reply whose envelope has null data still fails, with the envelope message, or
            // "空响应" when that message is empty.
            envelope.data ?: error(envelope.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        throw e
    } catch (e: Exception) {
        // 取最底层原因，网络不可达视为 PC 离线
        var cause: Throwable? = e
        // Stops at a cause that points to itself, so it cannot loop forever. For example, an
        // IOException wrapping a ConnectException ends on the ConnectException.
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
