/*
 * Sends one search request and returns the SearchResponse held in the data field of an
 * ApiEnvelope. The request is built first and then executed with the response closed by use. A
 * non-2xx status or null data becomes an IllegalStateException with a message. Other failures are
 * traced to their root cause, so an unreachable host becomes MobileApi.PcOfflineException.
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
 * 搜索请求。
 */
internal suspend fun searchCall(
    api: MobileApi,
    url: String,
    method: String,
    body: String?,
    token: String?,
): SearchResponse {
    val request = Request.Builder()
        .url(url)
        .apply {
            if (method == "GET") {
                get()
            } else {
                // A null body on a non-GET method is sent as "{}", so the request still carries a
                // JSON body.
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
            if (!resp.isSuccessful) error(api.parseMessage(text, resp.code))
            val envelope = api.json.decodeFromString(ApiEnvelope.serializer(SearchResponse.serializer()), text)
            envelope.data ?: error(envelope.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        // Rethrown untouched so HTTP and empty-data errors keep their message and skip the network
        // check below.
        throw e
    } catch (e: Exception) {
        // 取最底层原因，网络不可达视为 PC 离线
        var cause: Throwable? = e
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
