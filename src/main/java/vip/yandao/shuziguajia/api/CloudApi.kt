/*
 * Wraps a JSON-over-HTTP account service. Each public endpoint method encodes a small string map
 * as the request body and hands it to the private call helper, along with a parser for the
 * response text. call reads the base URL from settings on every request and runs the blocking
 * OkHttp call on the IO dispatcher. It decodes the shared envelope and throws CloudException for
 * an undecodable body or a nonzero code before the endpoint's parser runs. Most parsers take the
 * "data" object and decode it into a nested result class, whose defaults fill in any missing
 * fields.
 */
package vip.yandao.shuziguajia.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import vip.yandao.shuziguajia.DataOsApp

/**
 * CloudAPI 客户端。
 * 基址取自 app.settings.cloudApiBaseOnce()。
 */
class CloudApi(private val app: DataOsApp) {

    /**
     * ignoreUnknownKeys lets the envelope and result classes decode when the server adds fields
     * they do not declare, and isLenient accepts looser JSON syntax.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * One client is shared by all calls. A connect over 12 seconds, or a read or write stalled
     * over 20, surfaces from call as an IOException rather than a CloudException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Called at the start of every request; the class keeps no copy of the base.
     */
    private suspend fun baseUrl(): String = app.settings.cloudApiBaseOnce()

    /**
     * code holds the envelope's code, or -1 when the body could not be decoded as an envelope.
     */
    class CloudException(val code: Int, message: String) : Exception(message)

    // ── envelope ───────────────────────────────────────────────────────────
    @Serializable
    data class ApiEnvelope(
        val code: Int = -1,
        val message: String = "",
        val data: JsonElement? = null,
    )

    @Serializable
    data class DetectChannelResult(val channel: String? = null)

    @Serializable
    data class CheckAccountResult(val exists: Boolean = false, val channel: String? = null)

    /**
     * expiresInMinutes falls back to 5 when the server omits it.
     */
    @Serializable
    data class SendCodeResult(val channel: String = "", val expiresInMinutes: Int = 5)

    @Serializable
    data class PublicUser(
        val id: Long = 0,
        val account: String = "",
        val nickname: String = "",
        val memberLevel: String = "",
        val inviteCode: String = "",
    )

    @Serializable
    data class AuthResult(
        val user: PublicUser = PublicUser(),
        val accessToken: String = "",
        val refreshToken: String = "",
    )

    /**
     * When data lacks a field, the default applies, so a missing hasPassword reads as true while a
     * missing canDelete reads as false.
     */
    @Serializable
    data class DeletionInfo(
        val canDelete: Boolean = false,
        val hasPassword: Boolean = true,
        val codeChannel: String? = null,
        val reason: String = "",
    )

    // ── core ───────────────────────────────────────────────────────────────
    private suspend fun <T> call(
        path: String,
        method: String = "POST",
        body: String? = null,
        token: String? = null,
        parse: (String) -> T,
    ): T = withContext(Dispatchers.IO) {
        // trimEnd avoids a double slash: a base ending in "/api/" plus "/login" gives
        // ".../api/login".
        val url = baseUrl().trimEnd('/') + path
        val media = "application/json; charset=utf-8".toMediaType()
        // body is null only for GET. OkHttp rejects POST without a body, so every POST caller
        // passes a string, even "{}".
        val req = Request.Builder().url(url)
            .method(method, body?.toRequestBody(media))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // use closes the response on every path, including the throws below.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The HTTP status matters only when decoding fails. A non-JSON 500 page becomes
            // CloudException(-1, "HTTP 500"), while an error status carrying a valid envelope is
            // judged by env.code alone.
            val env = try {
                json.decodeFromString<ApiEnvelope>(text)
            } catch (e: Exception) {
                throw CloudException(-1, if (resp.isSuccessful) "响应解析失败" else "HTTP ${resp.code}")
            }
            // Only code 0 counts as success. An envelope without a code decodes to -1 and also
            // throws, and a blank server message is replaced by a generic one.
            if (env.code != 0) throw CloudException(env.code, env.message.ifBlank { "请求失败" })
            // parse gets the raw text and re-reads it. Its decoding errors propagate as
            // serialization exceptions, not CloudException.
            parse(text)
        }
    }

    // ── endpoints ──────────────────────────────────────────────────────────
    suspend fun detectChannel(account: String): DetectChannelResult =
        call("/detect-code-channel", body = json.encodeToString(mapOf("account" to account))) {
            // If "data" is absent, the empty object decodes to an all-default result, here channel
            // = null.
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    suspend fun checkAccount(account: String): CheckAccountResult =
        call("/check-account", body = json.encodeToString(mapOf("account" to account))) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    /**
     * purpose defaults to "register"; changeEmail expects codes sent with "change_email".
     */
    suspend fun sendCode(account: String, purpose: String = "register"): SendCodeResult =
        call("/send-code", body = json.encodeToString(mapOf("account" to account, "purpose" to purpose))) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    suspend fun register(account: String, password: String, nickname: String?, code: String?): AuthResult {
        // A blank nickname or code is left out of the JSON entirely rather than sent as an empty
        // string.
        val payload = buildMap<String, String?> {
            put("account", account)
            put("password", password)
            if (!nickname.isNullOrBlank()) put("nickname", nickname)
            if (!code.isNullOrBlank()) put("code", code)
        }
        return call("/register", body = json.encodeToString(payload)) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }
    }

    suspend fun login(account: String, password: String): AuthResult =
        call("/login", body = json.encodeToString(mapOf("account" to account, "password" to password))) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    /**
     * A GET with no body, authenticated only by the Bearer header.
     */
    suspend fun profile(token: String): PublicUser =
        call("/profile", method = "GET", token = token) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    suspend fun forgotPassword(account: String) {
        // The empty parser means success just signals envelope code 0, and any data is discarded.
        call("/forgot-password", body = json.encodeToString(mapOf("account" to account))) { }
    }

    suspend fun resetPassword(account: String, code: String, newPassword: String) {
        call("/reset-password", body = json.encodeToString(
            mapOf("account" to account, "code" to code, "newPassword" to newPassword)
        )) { }
    }

    /** 更换绑定邮箱：code 为发往新邮箱的验证码（sendCode purpose "change_email"）。 */
    suspend fun changeEmail(token: String, newEmail: String, code: String): PublicUser =
        call("/account/change-email", body = json.encodeToString(mapOf("newEmail" to newEmail, "code" to code)), token = token) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    suspend fun deletionInfo(token: String): DeletionInfo =
        call("/account/deletion-info", method = "GET", token = token) {
            val root = json.parseToJsonElement(it) as? JsonObject
            json.decodeFromJsonElement(root?.get("data") ?: JsonObject(emptyMap()))
        }

    suspend fun sendDeleteCode(token: String) {
        call("/account/send-delete-code", body = "{}", token = token) { }
    }

    suspend fun deleteAccount(token: String, password: String, code: String?) {
        val payload = buildMap<String, String?> {
            put("password", password)
            if (!code.isNullOrBlank()) put("code", code)
        }
        // A DELETE carrying a JSON body. As in register, a blank code is omitted.
        call("/account", method = "DELETE", body = json.encodeToString(payload), token = token) { }
    }

    // Failures are ignored; logout is best effort.
    suspend fun logout(token: String) {
        // The caller cannot tell whether the server recorded the logout.
        try {
            call("/logout", body = "{}", token = token) { }
        } catch (e: Exception) {
        }
    }
}
