/*
 * Sends one HTTP request and returns the BackupStatus inside the ApiEnvelope response. It builds
 * the request with an optional bearer token, decodes the body and takes the envelope's data. It
 * fails in one of two ways: IllegalStateException for a non-success status or missing data, and
 * MobileApi.PcOfflineException when the deepest cause is a network-unreachable error. Any other
 * exception propagates unchanged.
 */
package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 发起请求并解包 ApiEnvelope 中的 BackupStatus */
internal suspend fun MobileApi.requestBackupStatus(
    url: String, method: String, body: String?, token: String?
): BackupStatus {
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        // Every non-GET method gets a JSON body, and a null body becomes "{}", so a POST never
        // goes out without one.
        builder.method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
    }
    if (token != null) builder.header("Authorization", "Bearer $token")

    try {
        return http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Status is checked before decoding so an error page is never parsed as an envelope.
            if (!resp.isSuccessful) throw IllegalStateException(parseMessage(text, resp.code))
            val env = json.decodeFromString(ApiEnvelope.serializer(BackupStatus.serializer()), text)
            env.data ?: throw IllegalStateException(env.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        throw e
    } catch (e: Exception) {
        // 根因是网络不可达时视为 PC 离线
        var cur: Throwable = e
        // Walks to the innermost cause; the self-reference check stops at an exception that names
        // itself as its cause.
        while (cur.cause != null && cur.cause != cur) cur = cur.cause!!
        val isNetwork = cur is UnknownHostException ||
            cur is ConnectException ||
            cur is SocketTimeoutException ||
            cur is NoRouteToHostException
        if (isNetwork) throw MobileApi.PcOfflineException()
        throw e
    }
}
