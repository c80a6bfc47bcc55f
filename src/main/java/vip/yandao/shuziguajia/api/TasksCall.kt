/*
 * Fetches the task list and returns the TaskCard list found in the data field of an ApiEnvelope.
 * The request is built with an optional JSON body and Bearer token, then executed and decoded. A
 * failed status or null data raises IllegalStateException. Any other exception whose deepest cause
 * is one of four network exceptions becomes MobileApi.PcOfflineException.
 */
package vip.yandao.shuziguajia.api

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.io.use
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 任务列表。
 */
internal suspend fun tasksCall(
    api: MobileApi,
    url: String,
    method: String,
    body: String?,
    token: String?,
): List<TaskCard> {
    val request = Request.Builder()
        .url(url)
        .apply {
            // GET is sent without a body. Every other method gets a JSON body.
            if (method == "GET") get()
            else method(method, (body ?: "{}").toRequestBody("application/json".toMediaType()))
            if (token != null) header("Authorization", "Bearer $token")
        }
        .build()
    return try {
        api.http.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(api.parseMessage(text, resp.code))
            // The envelope wraps a list serializer, so data must be a JSON array. An empty array
            // comes back as an empty list, not as an error.
            val serializer = ApiEnvelope.serializer(ListSerializer(TaskCard.serializer()))
            val envelope = api.json.decodeFromString(serializer, text)
            envelope.data ?: error(envelope.message.ifEmpty { "空响应" })
        }
    } catch (e: IllegalStateException) {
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
        // Any other failure, such as a JSON decoding error, is rethrown unchanged when its root
        // cause is not a network exception.
        throw e
    }
}
