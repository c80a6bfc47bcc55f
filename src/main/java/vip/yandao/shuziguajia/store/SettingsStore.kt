/*
 * Stores device, pairing, playback, account, language, watch-history, capture and teen-mode
 * settings in one Preferences DataStore reached through context.dataStore. Reads are Flows mapped
 * from the same data stream, and the suspend one-shot readers take a single snapshot with first().
 * Each write runs inside one edit transaction, so multi-key updates such as pairing or teen usage
 * are applied together. Progress, subtitle drift and watch history are each kept as one JSON
 * string under a single key: it is decoded, changed and re-encoded inside the edit, and a parse
 * failure reads as empty. Teen-mode day bookkeeping compares yyyy-MM-dd strings, so every writer
 * must produce that same format.
 */
package vip.yandao.shuziguajia.store

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 设备级设置持久化：deviceId、配对后的设备令牌、PC 的服务地址等。
 * 用 Preferences DataStore。
 */
class SettingsStore(private val context: Context) {

    /**
     * An empty deviceId means none has been created yet; ensureDeviceId relies on that to decide
     * whether to generate one. The token, URL and name stay null until savePairing writes them.
     */
    val pairing: Flow<PairingState> = context.dataStore.data.map { prefs ->
        PairingState(
            deviceId = prefs[Keys.DEVICE_ID] ?: "",
            deviceToken = prefs[Keys.DEVICE_TOKEN],
            pcUrl = prefs[Keys.PC_URL],
            pcName = prefs[Keys.PC_NAME],
        )
    }

    /** 播放器偏好：倍速 · 字幕时轴偏移(ms) · 音频延迟偏移(ms) */
    val playerPrefs: Flow<Triple<Float, Long, Long>> = context.dataStore.data.map { prefs ->
        Triple(
            prefs[Keys.PREF_SPEED] ?: 1f,
            prefs[Keys.PREF_SUB_OFFSET] ?: 0L,
            prefs[Keys.PREF_AUDIO_OFFSET] ?: 0L,
        )
    }

    /** 账号会话（云端登录；全 null = 未登录） */
    val account: Flow<AccountState> = AccountStateFlow(context.dataStore.data)

    /** 界面语言；"auto" = 跟随系统语言 */
    val language: Flow<String> = context.dataStore.data.map { prefs -> prefs[Keys.LANG] ?: "auto" }

    /**
     * True only once saveLanguage has written LANG_SET. This tells an explicitly chosen "auto"
     * apart from the default "auto" that language reports when nothing was ever saved.
     */
    val languageExplicit: Flow<Boolean> = context.dataStore.data.map { prefs -> !prefs[Keys.LANG_SET].isNullOrEmpty() }

    val cloudApiBase: Flow<String> = CloudUrlFlow(context.dataStore.data)

    // --- 本地观看历史（离线、不需要账号） ---

    /** kind：条目来源类型，缺省为 "local" */
    val watchHistory: Flow<List<WatchHistoryEntry>> = context.dataStore.data.map { prefs ->
        decodeHistory(prefs[Keys.WATCH_HISTORY])
    }

    /** Stored by CaptureAudioMode name; MIC when unset. */
    val captureAudioMode: Flow<String> = CapAudioModeFlow(context.dataStore.data)

    /**
     * Stored as Long (see saveCapturePrefs) and exposed as Int. The default is 7 days.
     */
    val captureRetentionDays: Flow<Int> = CapRetentionFlow(context.dataStore.data)

    /**
     * An empty string means no self-test result has been saved yet.
     */
    val captureSelftest: Flow<String> = context.dataStore.data.map { prefs -> prefs[Keys.CAP_SELFTEST] ?: "" }

    val captureCallFolder: Flow<String> = context.dataStore.data.map { prefs -> prefs[Keys.CAP_CALL_FOLDER] ?: "" }

    val captureScreenFolder: Flow<String> = context.dataStore.data.map { prefs -> prefs[Keys.CAP_SCREEN_FOLDER] ?: "" }

    /**
     * 0 until saveCaptureFolders stores a screen folder. At that point it becomes the wall-clock
     * time of that save.
     */
    val captureScreenFolderSince: Flow<Long> = context.dataStore.data.map { prefs ->
        prefs[Keys.CAP_SCREEN_FOLDER_SINCE] ?: 0L
    }

    /** 采集声学画像 */
    val captureAcousticProfile: Flow<String> = AcousticProfileFlow(context.dataStore.data)

    /** 青少年模式。PIN 只存 SHA-256 摘要，不存明文；用量按天计。 */
    val teenMode: Flow<TeenModeState> = TeenModeFlow(context.dataStore.data, this)

    /** 确保 deviceId 存在并返回（首次创建、随后复用） */
    suspend fun ensureDeviceId(): String {
        // Reads one snapshot rather than collecting, so the call returns as soon as the current
        // value is known.
        val existing = pairing.first().deviceId
        if (existing.isNotEmpty()) return existing
        // The "android-" prefix plus a random UUID gives ids such as android-3f2a…; once written,
        // later calls return the stored value unchanged.
        val fresh = "android-" + UUID.randomUUID()
        context.dataStore.edit { prefs -> prefs[Keys.DEVICE_ID] = fresh }
        return fresh
    }

    suspend fun savePairing(token: String, pcUrl: String, pcName: String) {
        // All three pairing keys are written in one transaction, so a reader never sees a token
        // paired with an old URL.
        context.dataStore.edit { prefs ->
            prefs[Keys.DEVICE_TOKEN] = token
            prefs[Keys.PC_URL] = pcUrl
            prefs[Keys.PC_NAME] = pcName
        }
    }

    /** 忘记此 PC：清掉令牌与地址，保留 deviceId（重新配对仍是同一身份） */
    suspend fun clearPairing() {
        // Only the pairing keys are removed. DEVICE_ID stays, so a later savePairing pairs under
        // the same id.
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.DEVICE_TOKEN)
            prefs.remove(Keys.PC_URL)
            prefs.remove(Keys.PC_NAME)
        }
    }

    /**
     * 清除本机上来自 PC 会话的私有状态。
     * 保留 deviceId（稳定身份）和 UI/采集用户设置；播放偏好与字幕漂移一并清除。
     */
    suspend fun wipeLocalData() {
        // Clears pairing, progress, watch history and the player preferences and subtitle drift
        // (wipeLocalDataEdit), as the confirmation text says. Account keys, language and capture
        // settings are left as they are.
        context.dataStore.edit { prefs ->
            wipeLocalDataEdit(prefs)
            // These removals share the edit with wipeLocalDataEdit, so the pairing, progress and
            // history removals are committed atomically together with whatever that helper clears.
            prefs.remove(Keys.DEVICE_TOKEN)
            prefs.remove(Keys.PC_URL)
            prefs.remove(Keys.PC_NAME)
            prefs.remove(Keys.PROGRESS)
            prefs.remove(Keys.WATCH_HISTORY)
        }
    }

    /** 保存某个媒体的续播进度（时长未知或播放不足 5 秒时不记）；超过 200 条时丢掉最早保存的 */
    suspend fun saveProgress(mediaKey: String, positionMs: Long, durationMs: Long) {
        // Example: positionMs 4_999 returns without writing, and so does durationMs 0, whatever
        // the position.
        if (durationMs <= 0L || positionMs < 5_000L) return
        context.dataStore.edit { prefs ->
            val all = decodeProgress(prefs[Keys.PROGRESS]).toMutableMap()
            // Example: with 200 stored entries, the entries are sorted by savedAt ascending and
            // drop(1) discards the single oldest. The new entry then brings the count back to 200.
            // The trim happens even when mediaKey is already stored.
            if (all.size >= 200) {
                val keep = all.entries.sortedBy { it.value.savedAt }.drop(all.size - 199)
                all.clear()
                keep.forEach { all[it.key] = it.value }
            }
            all[mediaKey] = PlaybackProgress(positionMs, durationMs, System.currentTimeMillis())
            // A corrupt stored string decodes as an empty map, so this write replaces it with a
            // map that holds only the new entry.
            prefs[Keys.PROGRESS] = encodeProgress(all)
        }
    }

    /**
     * Returns null both when no progress has ever been saved and when this mediaKey has no entry.
     */
    suspend fun loadProgress(mediaKey: String): PlaybackProgress? {
        val json = context.dataStore.data.first()[Keys.PROGRESS] ?: return null
        return decodeProgress(json)[mediaKey]
    }

    /**
     * Each value is expected as [positionMs, durationMs, savedAt]. A non-array value is skipped,
     * missing elements read as 0, and an unparsable string yields an empty map.
     */
    private fun decodeProgress(json: String?): MutableMap<String, PlaybackProgress> {
        if (json.isNullOrEmpty()) return mutableMapOf()
        return try {
            val root = JSONObject(json)
            val map = mutableMapOf<String, PlaybackProgress>()
            val it = root.keys()
            while (it.hasNext()) {
                val key = it.next()
                val arr = root.optJSONArray(key) ?: continue
                map[key] = PlaybackProgress(arr.optLong(0), arr.optLong(1), arr.optLong(2))
            }
            map
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    /**
     * The element order here must match the indices 0, 1 and 2 that decodeProgress reads.
     */
    private fun encodeProgress(map: Map<String, PlaybackProgress>): String {
        val root = JSONObject()
        map.forEach { (key, p) ->
            root.put(key, JSONArray().put(p.positionMs).put(p.durationMs).put(p.savedAt))
        }
        return root.toString()
    }

    // --- 播放器偏好：倍速 · 字幕时轴偏移(ms) · 音频延迟偏移(ms) ---

    suspend fun savePlayerPrefs(speed: Float, subOffsetMs: Long, audioOffsetMs: Long) {
        // Speed, subtitle offset and audio offset are always written together. Callers that change
        // one must pass the current values of the other two.
        context.dataStore.edit { prefs ->
            prefs[Keys.PREF_SPEED] = speed
            prefs[Keys.PREF_SUB_OFFSET] = subOffsetMs
            prefs[Keys.PREF_AUDIO_OFFSET] = audioOffsetMs
        }
    }

    // --- 字幕漂移矫正的跨次记忆：按片记住 (scale, offsetSec, subName)，以 org.json 编码存于单个键 ---

    /**
     * 记住本片已校好的字幕时轴（scale、offsetSec、subName=当时轨道 label）。
     * 同一片再存则以最新为准；mediaKey 为空白时不存。
     */
    suspend fun saveSubDrift(mediaKey: String, scale: Double, offsetSec: Double, subName: String) {
        // A blank key is ignored. Otherwise every blank-looking media would share one drift entry.
        if (mediaKey.isBlank()) return
        context.dataStore.edit { prefs ->
            val all = decodeDrift(prefs[Keys.SUB_DRIFT])
            // Saving again for the same mediaKey overwrites the earlier entry, so only the latest
            // calibration is kept.
            all[mediaKey] = SubDriftSaved(scale, offsetSec, subName)
            prefs[Keys.SUB_DRIFT] = encodeDrift(all)
        }
    }

    /** 清除某片的矫正记忆。幂等。 */
    suspend fun clearSubDrift(mediaKey: String) {
        // The map is rewritten even when mediaKey was absent. If the stored JSON was unreadable,
        // this leaves "{}" behind.
        if (mediaKey.isBlank()) return
        context.dataStore.edit { prefs ->
            val all = decodeDrift(prefs[Keys.SUB_DRIFT])
            all.remove(mediaKey)
            prefs[Keys.SUB_DRIFT] = encodeDrift(all)
        }
    }

    /** 读某片已校好的矫正记忆。无记忆→null。 */
    suspend fun loadSubDrift(mediaKey: String): SubDriftSaved? {
        val json = context.dataStore.data.first()[Keys.SUB_DRIFT] ?: return null
        return decodeDrift(json)[mediaKey]
    }

    /**
     * Entries are expected as [scale, offsetSec, subName]. A null or missing third element gives a
     * null subName, missing numbers follow optDouble's default, and any parse failure returns an
     * empty map.
     */
    private fun decodeDrift(json: String?): MutableMap<String, SubDriftSaved> {
        if (json.isNullOrEmpty()) return mutableMapOf()
        return try {
            val root = JSONObject(json)
            val map = mutableMapOf<String, SubDriftSaved>()
            val it = root.keys()
            while (it.hasNext()) {
                val key = it.next()
                val arr = root.optJSONArray(key) ?: continue
                map[key] = SubDriftSaved(arr.optDouble(0), arr.optDouble(1), if (arr.isNull(2)) null else arr.optString(2))
            }
            map
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    /**
     * Element order must match decodeDrift's indices. A null subName is written into the array so
     * that decoding restores it as null.
     */
    private fun encodeDrift(map: Map<String, SubDriftSaved>): String {
        val root = JSONObject()
        map.forEach { (key, d) ->
            root.put(key, JSONArray().put(d.scale).put(d.offsetSec).put(d.subName))
        }
        return root.toString()
    }

    // --- 账号会话（云端登录）：全 null = 未登录 ---

    suspend fun saveAccount(token: String, refresh: String, account: String, nickname: String, id: Long? = null) {
        // When id is null, the old ACC_ID is removed so a previous account's id cannot sit beside
        // the new tokens.
        context.dataStore.edit { prefs ->
            if (id != null) prefs[Keys.ACC_ID] = id else prefs.remove(Keys.ACC_ID)
            prefs[Keys.ACC_TOKEN] = token
            prefs[Keys.ACC_REFRESH] = refresh
            prefs[Keys.ACC_ACCOUNT] = account
            prefs[Keys.ACC_NICKNAME] = nickname
        }
    }

    suspend fun clearAccount() {
        // Removes every account key, including ACC_ID. After this the account session reads as
        // logged out.
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.ACC_TOKEN)
            prefs.remove(Keys.ACC_REFRESH)
            prefs.remove(Keys.ACC_ACCOUNT)
            prefs.remove(Keys.ACC_NICKNAME)
            prefs.remove(Keys.ACC_ID)
        }
    }

    // --- 界面语言：auto=跟随系统；否则为语言代码 ---

    suspend fun languageOnce(): String = language.first()

    /**
     * LANG_SET is written together with the code, which makes languageExplicit true even when the
     * saved code is "auto".
     */
    suspend fun saveLanguage(code: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.LANG] = code
            prefs[Keys.LANG_SET] = "1"
        }
    }

    // --- 自托管云 API 地址（未配置时为内置默认地址） ---

    suspend fun cloudApiBaseOnce(): String = cloudApiBase.first()

    /**
     * The URL is stored exactly as given. cloudApiBase decides what an unset value reads as.
     */
    suspend fun saveCloudApiBase(url: String) {
        context.dataStore.edit { prefs -> prefs[Keys.CLOUD_URL] = url }
    }

    // --- 观看历史：同 key 去重后插到最前，最多保留 20 条 ---

    suspend fun addWatchHistory(entry: WatchHistoryEntry) {
        // Entries with a blank key or title are dropped before any write.
        if (entry.key.isBlank() || entry.title.isBlank()) return
        // Example: with 20 entries, a new key is inserted at index 0 and take(20) drops the last
        // one. An existing key is removed first and then moved to the front, so the count stays
        // the same.
        context.dataStore.edit { prefs ->
            val all = decodeHistory(prefs[Keys.WATCH_HISTORY]).filterNot { it.key == entry.key }.toMutableList()
            all.add(0, entry)
            prefs[Keys.WATCH_HISTORY] = encodeHistory(all.take(20))
        }
    }

    /**
     * Non-object array items are skipped. Missing strings read as "" and missing numbers as 0, a
     * missing kind falls back to "local", and an unparsable string yields an empty list.
     */
    internal fun decodeHistory(json: String?): List<WatchHistoryEntry> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { o ->
                        add(
                            WatchHistoryEntry(
                                key = o.optString("key"),
                                title = o.optString("title"),
                                uri = o.optString("uri"),
                                kind = o.optString("kind", "local"),
                                positionMs = o.optLong("pos"),
                                durationMs = o.optLong("dur"),
                                savedAt = o.optLong("savedAt"),
                            ),
                        )
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The short field names "pos" and "dur" must match the names decodeHistory reads.
     */
    private fun encodeHistory(list: List<WatchHistoryEntry>): String {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(
                JSONObject()
                    .put("key", e.key)
                    .put("title", e.title)
                    .put("uri", e.uri)
                    .put("kind", e.kind)
                    .put("pos", e.positionMs)
                    .put("dur", e.durationMs)
                    .put("savedAt", e.savedAt),
            )
        }
        return arr.toString()
    }

    // --- 采集模块偏好：audioMode + 保留天数 ---

    suspend fun saveCapturePrefs(audioMode: String, retentionDays: Int) {
        // Retention is widened to Long because CAP_RETENTION is a long key. A value of the wrong
        // type under that key would not read back through it.
        context.dataStore.edit { prefs ->
            prefs[Keys.CAP_AUDIO_MODE] = audioMode
            prefs[Keys.CAP_RETENTION] = retentionDays.toLong()
        }
    }

    // --- 采集自测最近结果（JSON），供设置行展示 ---

    suspend fun saveCaptureSelftest(json: String) {
        context.dataStore.edit { prefs -> prefs[Keys.CAP_SELFTEST] = json }
    }

    // --- 采集归档目录：SAF tree URI，空 URI 表示未授权 ---

    /** A null folder is left as it is; a new screen folder restarts its "new since" time. */
    suspend fun saveCaptureFolders(callFolderUri: String?, screenFolderUri: String?) {
        // A null argument leaves that folder as it is, but an empty string is still written.
        context.dataStore.edit { prefs ->
            if (callFolderUri != null) prefs[Keys.CAP_CALL_FOLDER] = callFolderUri
            if (screenFolderUri != null) {
                prefs[Keys.CAP_SCREEN_FOLDER] = screenFolderUri
                prefs[Keys.CAP_SCREEN_FOLDER_SINCE] = System.currentTimeMillis()
            }
        }
    }

    suspend fun saveCaptureAudioMode(mode: String) {
        context.dataStore.edit { prefs -> prefs[Keys.CAP_AUDIO_MODE] = mode }
    }

    // --- 采集声学画像 ---

    suspend fun saveCaptureAcousticProfile(profile: String) {
        context.dataStore.edit { prefs -> prefs[Keys.CAP_ACOUSTIC_PROFILE] = profile }
    }

    /**
     * Uses a fixed US locale so the digits are ASCII, and the device's default time zone, so the
     * day rolls over at local midnight.
     */
    internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * The PIN is prefixed, encoded as UTF-8 and hashed. Each digest byte becomes two lowercase hex
     * characters, which gives a 64-character string that is compared by plain string equality.
     */
    private fun pinHash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("dataos-teen:$pin".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    suspend fun enableTeenMode(pin: String, dailyLimitMin: Int = 40) {
        // Enabling also resets today's usage to zero and stamps today's date, so the limit starts
        // from a clean day.
        context.dataStore.edit { prefs ->
            prefs[Keys.TEEN_PIN_HASH] = pinHash(pin)
            prefs[Keys.TEEN_DAILY_LIMIT_MIN] = dailyLimitMin
            prefs[Keys.TEEN_MODE] = true
            prefs[Keys.TEEN_USED_MS] = 0L
            prefs[Keys.TEEN_USED_DATE] = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
    }

    /**
     * Returns false without changing anything when no PIN hash is stored or the PIN does not
     * match.
     */
    suspend fun disableTeenMode(pin: String): Boolean {
        val stored = context.dataStore.data.first()[Keys.TEEN_PIN_HASH] ?: return false
        if (stored != pinHash(pin)) return false
        // Removing the hash means verifyTeenPin returns false until enableTeenMode sets a new PIN.
        // The limit and usage keys are left in place.
        context.dataStore.edit { prefs ->
            prefs[Keys.TEEN_MODE] = false
            prefs.remove(Keys.TEEN_PIN_HASH)
        }
        return true
    }

    /**
     * With no stored hash, every PIN is rejected.
     */
    suspend fun verifyTeenPin(pin: String): Boolean {
        val stored = context.dataStore.data.first()[Keys.TEEN_PIN_HASH] ?: return false
        return stored == pinHash(pin)
    }

    /**
     * The date is rewritten along with the count, so a stale stored date cannot make
     * accumulateTeenUsage discard this reset.
     */
    suspend fun parentResetTodayUsage() {
        context.dataStore.edit { prefs ->
            prefs[Keys.TEEN_USED_MS] = 0L
            prefs[Keys.TEEN_USED_DATE] = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        }
    }

    /** 家长临时解锁一段时间（记录到期时间戳）。 */
    suspend fun parentUnlock(minutes: Int) {
        // minutes is multiplied by a Long literal, so the product is computed as Long; 15 gives
        // now plus 900_000 ms.
        context.dataStore.edit { prefs ->
            prefs[Keys.TEEN_UNLOCK_UNTIL] = System.currentTimeMillis() + minutes * 60_000L
        }
    }

    /** Clamped to 10..120 minutes by the store's limit path. */
    suspend fun setTeenDailyLimitMin(minutes: Int) {
        // Delegates to a preferences extension of the same name.
        context.dataStore.edit { prefs -> prefs.setTeenDailyLimitMin(minutes) }
    }

    /** 免责声明 / 隐私说明已阅并同意。 */
    suspend fun setAgreementAccepted(accepted: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.AGREEMENT_ACCEPTED] = accepted }
    }

    /** 青少年模式协议已阅并同意。 */
    suspend fun setTeenAgreementAccepted(accepted: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.TEEN_AGREEMENT_ACCEPTED] = accepted }
    }

    /** 累加一段播放用量（按天清零）。返回当日累计毫秒。 */
    suspend fun accumulateTeenUsage(ms: Long): Long {
        // total is assigned inside the edit lambda, so the returned value is the one that was
        // committed.
        var total = 0L
        context.dataStore.edit { prefs ->
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Example: if the stored date is yesterday and 30 minutes were stored, the count
            // restarts and accumulating 60_000 returns 60_000; on the same day it would return
            // 1_860_000.
            val used = if (prefs[Keys.TEEN_USED_DATE] == today) prefs[Keys.TEEN_USED_MS] ?: 0L else 0L
            total = used + ms
            prefs[Keys.TEEN_USED_MS] = total
            prefs[Keys.TEEN_USED_DATE] = today
        }
        return total
    }

    /**
     * These strings are the names under which values are stored on disk. Renaming one, or changing
     * its value type, leaves previously saved data unreadable through the key.
     */
    internal object Keys {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val DEVICE_TOKEN = stringPreferencesKey("device_token")
        val PC_URL = stringPreferencesKey("pc_url")
        val PC_NAME = stringPreferencesKey("pc_name")
        val PROGRESS = stringPreferencesKey("player_progress")
        val PREF_SPEED = floatPreferencesKey("player_speed")
        val PREF_SUB_OFFSET = longPreferencesKey("player_sub_offset_ms")
        val PREF_AUDIO_OFFSET = longPreferencesKey("player_audio_offset_ms")
        val SUB_DRIFT = stringPreferencesKey("player_sub_drift")
        val ACC_TOKEN = stringPreferencesKey("account_access_token")
        val ACC_REFRESH = stringPreferencesKey("account_refresh_token")
        val ACC_ACCOUNT = stringPreferencesKey("account_name")
        val ACC_NICKNAME = stringPreferencesKey("account_nickname")
        val ACC_ID = longPreferencesKey("account_user_id")
        val LANG = stringPreferencesKey("ui_language")
        val LANG_SET = stringPreferencesKey("ui_language_explicit")
        val CLOUD_URL = stringPreferencesKey("cloud_api_base")
        val WATCH_HISTORY = stringPreferencesKey("watch_history")
        val CAP_AUDIO_MODE = stringPreferencesKey("capture_audio_mode")
        val CAP_RETENTION = longPreferencesKey("capture_retention_days")
        /** 最近一次采集自测结果 JSON */
        val CAP_SELFTEST = stringPreferencesKey("capture_selftest")
        val CAP_CALL_FOLDER = stringPreferencesKey("capture_call_folder_uri")
        val CAP_SCREEN_FOLDER = stringPreferencesKey("capture_screen_folder_uri")
        val CAP_SCREEN_FOLDER_SINCE = longPreferencesKey("capture_screen_folder_since")
        val CAP_ACOUSTIC_PROFILE = stringPreferencesKey("capture_acoustic_profile")
        val TEEN_MODE = booleanPreferencesKey("teen_mode")
        val TEEN_PIN_HASH = stringPreferencesKey("teen_pin_hash")
        /**
         * This is an int key, unlike the long CAP_RETENTION, so writers must pass the matching
         * type.
         */
        val TEEN_DAILY_LIMIT_MIN = intPreferencesKey("teen_daily_limit_min")
        val TEEN_USED_MS = longPreferencesKey("teen_used_ms")
        val TEEN_USED_DATE = stringPreferencesKey("teen_used_date")
        /** 家长临时解锁到期时间戳(ms) */
        val TEEN_UNLOCK_UNTIL = longPreferencesKey("teen_parent_unlock_until")
        val AGREEMENT_ACCEPTED = booleanPreferencesKey("agreement_accepted")
        val TEEN_AGREEMENT_ACCEPTED = booleanPreferencesKey("teen_agreement_accepted")
    }
}
