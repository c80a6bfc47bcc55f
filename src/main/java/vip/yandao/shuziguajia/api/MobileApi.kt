/*
 * Wraps the phone's HTTP access to a paired PC server: pairing, device queries, commands, file
 * upload and download, and media metadata. The generic call helper adds a bearer token when one is
 * given and decodes JSON replies with the shared lenient Json instance. It turns non-2xx replies
 * into IllegalStateException carrying the server's message, and maps network IOExceptions to
 * PcOfflineException. Blocking OkHttp execute calls here run inside withContext(Dispatchers.IO).
 * Uploading is two steps: a SEND_TO_PC command returns an upload URL, then the file is PUT to it.
 */
package vip.yandao.shuziguajia.api

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class MobileApi {
    /**
     * Signals that the PC could not be reached; callers get a readable message instead of a raw
     * IOException.
     */
    class PcOfflineException(message: String = "无法连接到电脑") : Exception(message)

    /**
     * ignoreUnknownKeys tolerates extra reply fields, coerceInputValues turns nulls or unknown
     * enum values for non-null fields into their defaults, and encodeDefaults keeps default-valued
     * properties in request bodies.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    /**
     * A 5 s connect timeout makes an unreachable PC fail quickly, while the 300 s write timeout
     * leaves room for large upload bodies.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    /**
     * Inline with a reified T, so that decodeFromString<T> knows the target type at runtime.
     */
    private suspend inline fun <reified T> call(
        url: String,
        method: String,
        token: String?,
        body: String? = null
    ): T {
        return withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(url)
            if (token != null) builder.header("Authorization", "Bearer $token")
            // A JSON body is sent as application/json with the given method; GET without a body
            // uses get().
            if (body != null) {
                builder.method(method, body.toRequestBody("application/json".toMediaType()))
            } else if (method == "GET") {
                builder.get()
            } else {
                builder.method(method, null)
            }
            try {
                http.newCall(builder.build()).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    // A 403 with {"message":"denied"} throws "denied", while a 500 with an HTML
                    // page throws "HTTP 500".
                    if (!resp.isSuccessful) {
                        throw IllegalStateException(parseMessage(text, resp.code))
                    }
                    json.decodeFromString<T>(text)
                }
            } catch (e: IllegalStateException) {
                // HTTP errors pass through unchanged; only IOExceptions such as refused
                // connections or timeouts become PcOfflineException.
                throw e
            } catch (e: IOException) {
                throw PcOfflineException("无法连接到电脑，请确认手机和电脑在同一网络。")
            }
        }
    }

    /**
     * Returns the reply's "message" only if it is a non-empty JSON string; {"message":42},
     * {"message":""}, a JSON array or non-JSON text all fall back to "HTTP <code>".
     */
    internal fun parseMessage(text: String, code: Int): String = try {
        val el = json.parseToJsonElement(text)
        el.jsonObject["message"]?.let { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }?.takeIf { it.isNotEmpty() } ?: "HTTP $code"
    } catch (e: Exception) {
        "HTTP $code"
    }

    private fun trimUrl(u: String) = u.trim().trimEnd('/')

    // ---- Pairing ----

    suspend fun pairClaim(
        pcUrl: String,
        code: String,
        device: DeviceInfo
    ): PairClaimResponse = withContext(Dispatchers.IO) {
        // Pairing sends a null token, since the device has no token until the claim succeeds.
        pairClaimCall(
            this@MobileApi,
            "${trimUrl(pcUrl)}/api/mobile/pair/claim",
            "POST",
            json.encodeToString(PairClaimRequest.serializer(), PairClaimRequest(code, device)),
            null,
        )
    }

    // ---- Device endpoints ----

    suspend fun health(pcUrl: String, token: String): PcHealth =
        healthCall("${trimUrl(pcUrl)}/api/mobile/health", "GET", null, token, this)

    suspend fun search(pcUrl: String, token: String, q: String): SearchResponse = withContext(Dispatchers.IO) {
        // URLEncoder uses form encoding, so "a b" is sent as q=a+b.
        searchCall(this@MobileApi, "${trimUrl(pcUrl)}/api/mobile/search?q=${URLEncoder.encode(q, "UTF-8")}", "GET", null, token)
    }

    suspend fun backupStatus(pcUrl: String, token: String): BackupStatus = withContext(Dispatchers.IO) {
        requestBackupStatus("${trimUrl(pcUrl)}/api/mobile/backup/status", "GET", null, token)
    }

    suspend fun tasks(pcUrl: String, token: String): List<TaskCard> = withContext(Dispatchers.IO) {
        tasksCall(this@MobileApi, "${trimUrl(pcUrl)}/api/mobile/tasks", "GET", null, token)
    }

    suspend fun taskDetail(pcUrl: String, token: String, taskId: Long): TaskDetail = withContext(Dispatchers.IO) {
        taskDetailCall(this@MobileApi, "${trimUrl(pcUrl)}/api/mobile/tasks/$taskId", "GET", null, token)
    }

    suspend fun command(
        pcUrl: String,
        token: String,
        type: String,
        payload: Map<String, String>
    ): CommandResult = withContext(Dispatchers.IO) {
        requestCommand(
            "${trimUrl(pcUrl)}/api/mobile/commands",
            "POST",
            json.encodeToString(CommandRequest.serializer(), CommandRequest(type, payload)),
            token,
        )
    }

    /** Upload a local file to the PC. Returns true if the PC confirms receipt. */
    suspend fun sendToPc(
        pcUrl: String,
        token: String,
        dir: String,
        name: String,
        file: File
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // If the PC's command result carries no uploadUrl, error() throws
            // IllegalStateException and nothing is uploaded.
            val cmd = command(pcUrl, token, "SEND_TO_PC", mapOf("targetDir" to dir))
            val uploadUrl = cmd.result?.uploadUrl
                ?: error("电脑拒绝了目标目录")
            val encodedName = URLEncoder.encode(name, "UTF-8")
            // uploadUrl is appended as given, and the name is joined with "&"; for example, "my
            // file.txt" becomes name=my+file.txt.
            val fullUrl = trimUrl(pcUrl) + uploadUrl + "&name=" + encodedName
            val req = Request.Builder()
                .url(fullUrl)
                .put(file.asRequestBody("application/octet-stream".toMediaType()))
                .header("Authorization", "Bearer $token")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("上传失败：HTTP ${resp.code}")
                // Success needs the exact text "received":true in the body, so a reply spaced as
                // "received": true yields false.
                resp.body?.string()?.contains("\"received\":true") == true
            }
        }
    }

    /** Download a PC file to a local path. Returns false if the PC answers with an error. */
    suspend fun downloadToFile(pcUrl: String, downloadPath: String, dest: File): Boolean =
        withContext(Dispatchers.IO) {
            // No Authorization header is sent; downloadPath is appended to the trimmed base
            // address.
            val req = Request.Builder().url(trimUrl(pcUrl) + downloadPath).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                // The body is streamed into dest, replacing any existing content of that file.
                resp.body?.byteStream()?.use { input ->
                    dest.outputStream().use { output -> input.copyTo(output) }
                } ?: return@withContext true
                true
            }
        }

    /**
     * Takes a complete URL and sends no token.
     */
    suspend fun fetchProbe(fullUrl: String): MediaProbeInfo = withContext(Dispatchers.IO) {
        requestFetchProbe(fullUrl, "GET", null, null)
    }

    suspend fun fetchSubtitles(fullUrl: String): List<SubtitleInfo> =
        fetchSubtitlesCall(fullUrl, "GET", null, null, this).subtitles

    suspend fun fetchVersions(fullUrl: String): MediaVersionsResponse =
        fetchVersionsCall(fullUrl, "GET", null, null, this)

    suspend fun mediaLink(
        pcUrl: String,
        deviceToken: String,
        assetId: Long
    ): MediaLinkResponse = mediaLinkCall(
        "${trimUrl(pcUrl)}/api/mobile/media/$assetId/link",
        "GET",
        null,
        deviceToken,
        this,
    )
}
