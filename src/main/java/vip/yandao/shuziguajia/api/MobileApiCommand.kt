/*
 * Performs one HTTP call and unwraps the CommandResult from the ApiEnvelope in the response. The
 * request is built first, then executed and decoded. HTTP and envelope failures surface as
 * IllegalStateException. Network-unreachable root causes become MobileApi.PcOfflineException.
 */
package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 发起请求并解包 ApiEnvelope 中的 CommandResult */
internal suspend fun MobileApi.requestCommand(
    url: String, method: String, body: String?, token: String?
): CommandResult {
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        builder.method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
    }
    // The Authorization header is only added when a token is given; with null the request carries
    // no credentials.
    if (token != null) builder.header("Authorization", "Bearer $token")

    try {
        return http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // parseMessage builds the error text from the raw body and the status code.
            if (!resp.isSuccessful) throw IllegalStateException(parseMessage(text, resp.code))
            val env = json.decodeFromString(ApiEnvelope.serializer(CommandResult.serializer()), text)
            env.data ?: throw IllegalStateException(env.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
        throw e
    } catch (e: Exception) {
        // 根因是网络不可达时视为 PC 离线
        var cur: Throwable = e
        // Follows the cause chain to its end so that wrapped network errors are still recognized.
        while (cur.cause != null && cur.cause != cur) cur = cur.cause!!
        val isNetwork = cur is UnknownHostException ||
            cur is ConnectException ||
            cur is SocketTimeoutException ||
            cur is NoRouteToHostException
        // Any exception whose root is not one of these four types keeps its original form.
        if (isNetwork) throw MobileApi.PcOfflineException()
        throw e
    }
}
