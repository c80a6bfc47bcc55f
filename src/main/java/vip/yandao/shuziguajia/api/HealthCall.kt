/*
 * Performs the PC health check as one blocking call on the IO dispatcher and returns the PcHealth
 * payload from the JSON envelope, mapping network-rooted failures to MobileApi.PcOfflineException.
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

/** PC 端健康检查请求。 */
internal suspend fun healthCall(
    url: String,
    method: String,
    requestBody: String?,
    token: String?,
    api: MobileApi,
): PcHealth = withContext(Dispatchers.IO) {
    val mediaType = "application/json".toMediaType()
    val builder = Request.Builder().url(url)
    if (method == "GET") {
        builder.get()
    } else {
        builder.method(method, (requestBody ?: "{}").toRequestBody(mediaType))
    }
    if (token != null) builder.header("Authorization", "Bearer $token")
    try {
        api.http.newCall(builder.build()).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            // error() throws IllegalStateException, so this and the null-data case below reach the
            // catch and are rethrown untouched by the first check there.
            if (!response.isSuccessful) error(api.parseMessage(bodyText, response.code))
            val env = api.json.decodeFromString(ApiEnvelope.serializer(PcHealth.serializer()), bodyText)
            env.data ?: error(env.message.ifEmpty { "空响应" })
        }
    } catch (e: Exception) {
        // CancellationException is also an IllegalStateException, so it passes straight through
        // here as well.
        if (e is IllegalStateException) throw e // parseMessage / data=null 的业务错直接抛
        // 根因为网络层错误时视为 PC 离线
        var c: Throwable = e
        while (c.cause != null && c.cause !== c) {
            c = c.cause!!
        }
        if (c is UnknownHostException ||
            c is ConnectException ||
            c is SocketTimeoutException ||
            c is NoRouteToHostException) throw MobileApi.PcOfflineException()
        // Reached when the root cause is none of the four network types; the original exception e
        // is rethrown, not its root.
        throw e
    }
}
