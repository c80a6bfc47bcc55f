/*
 * Keeps one capability profile per device: identity fields read from Build, plus call-capture test
 * answers that start as null (untested) and are filled in by hand. probe builds a fresh profile
 * from Build and from which OEM screen-recorder packages are installed. load reads the cached JSON
 * file through fromJson. loadOrProbe keeps the cache only while its build fingerprint matches the
 * running system. recordVerified merges non-null answers onto that profile, stamps it and saves
 * it, and it is the only path that writes the file.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONObject

/**
 * 设备能力档案。
 *
 * 不同 ROM 支持的采集方式差别极大，按设备建档，探测结果落盘后缓存复用；
 * build 指纹变化时重新探测。
 *
 * 验证结果字段（nativeRecordingFolderAccessible / micDuringCall / pstnNativeRecord 等）
 * 是**填空题**，先可空（未测为 null），由 [recordVerified] 逐题补齐。
 *
 * JSON 序列化手写，避免引入序列化插件。
 */
data class DeviceCaptureProfile(
    // 1) 设备身份 —— 自动
    val manufacturer: String,
    val brand: String,
    val model: String,
    val androidVersion: String,
    val sdkInt: Int,
    val buildFingerprint: String,
    val romVersion: String?,
    // 2) 系统自带通话录音 —— 逐项核实（手测填入）
    /** 录音入口存不存在 */
    val hasNativeCallRecording: String?,
    /** 能否进入/读出录音文件夹。null=未测 */
    val nativeRecordingFolderAccessible: Boolean?,
    /** 录出来是什么格式 */
    val nativeRecordingFormat: String?,
    // 3) 屏幕录制
    /** 系统录屏有无：探测到 OEM 录屏应用为 YES，否则 null */
    val systemScreenRecorderAvailable: String?,
    /** 用系统录屏录通话时能否录到通话声音 */
    val systemScreenRecorderCallAudioTested: String?,
    // 4) 核心场景矩阵
    val micDuringCall: String?,
    val pstnNativeRecord: String?,
    val pstnAcoustic: String?,
    val wechatVoice: String?,
    val wechatVideo: String?,
    val systemRecorder: String?,
    val speakerRemoteCapture: String?,
    // 验证用时间戳（记录验证结果时写入）
    val verifiedAt: Long?,
    val verifiedBuild: String?
) {
    /** 序列化为 JSON 字符串供缓存。 */
    fun toJson(): String =
        JSONObject().apply {
            // The "?" placeholders from probe are stored as-is. Only the optional fields map null
            // to "" or 0; an untested folder access leaves its key out.
            put("manufacturer", manufacturer); put("brand", brand); put("model", model)
            put("androidVersion", androidVersion); put("sdkInt", sdkInt)
            put("buildFingerprint", buildFingerprint)
            // Null is written as an empty string, and fromJson's optNonEmpty turns any empty
            // string back into null, so a stored empty value and an untested one read back the
            // same.
            put("romVersion", romVersion ?: "")
            put("hasNativeCallRecording", hasNativeCallRecording ?: "")
            put("nativeRecordingFolderAccessible", nativeRecordingFolderAccessible)
            put("nativeRecordingFormat", nativeRecordingFormat ?: "")
            put("systemScreenRecorderAvailable", systemScreenRecorderAvailable ?: "")
            put("systemScreenRecorderCallAudioTested", systemScreenRecorderCallAudioTested ?: "")
            put("micDuringCall", micDuringCall ?: "")
            put("pstnNativeRecord", pstnNativeRecord ?: "")
            put("pstnAcoustic", pstnAcoustic ?: "")
            put("wechatVoice", wechatVoice ?: "")
            put("wechatVideo", wechatVideo ?: "")
            put("systemRecorder", systemRecorder ?: "")
            put("speakerRemoteCapture", speakerRemoteCapture ?: "")
            // A null verifiedAt is stored as 0, and fromJson keeps only values above 0, so the
            // round trip gives null again.
            put("verifiedAt", verifiedAt ?: 0L); put("verifiedBuild", verifiedBuild ?: "")
        }.toString()

    /**
     * Only this companion reads or writes the profile file, and every path to it comes from
     * file().
     */
    companion object {
        /** OEM 系统录屏应用常见包名 */
        private val OEM_SCREEN_RECORDER_PACKAGES = listOf(
            "com.miui.screenrecorder",
            "com.oplus.screenrecorder",
            "com.coloros.screenrecorder",
            "com.vivo.screenrecorder",
            "com.hihonor.screenrecorder",
            "com.huawei.screenrecorder",
            "com.samsung.android.app.screenrecorder",
        )

        // The path is filesDir/capture_profiles/device.json; mkdirs runs on each call and its
        // result is ignored, so a missing directory is created before any read or write.
        private fun file(context: Context): File {
            val dir = File(context.filesDir, "capture_profiles")
            dir.mkdirs()
            return File(dir, "device.json")
        }

        /**
         * 从 JSON 反序列化。解析失败 → null。
         * 字符串字段（空串语义为"未测"→ null）：
         *   romVersion / hasNativeCallRecording / nativeRecordingFormat /
         *   systemScreenRecorderAvailable / systemScreenRecorderCallAudioTested /
         *   micDuringCall / pstnNativeRecord / pstnAcoustic / wechatVoice / wechatVideo /
         *   systemRecorder / speakerRemoteCapture / verifiedBuild
         * 布尔字段（nativeRecordingFolderAccessible）：键缺失=未测，否则取其值
         */
        fun fromJson(s: String): DeviceCaptureProfile? {
            // Malformed text makes the JSONObject constructor throw, and any exception here
            // becomes null rather than a partial profile.
            return try {
                val o = JSONObject(s)
                // The opt* getters return defaults for missing keys ("" for strings, 0 for
                // sdkInt), so a file missing identity keys still parses; a missing
                // buildFingerprint becomes "" and so will not match a real fingerprint in
                // loadOrProbe.
                DeviceCaptureProfile(
                    manufacturer = o.optString("manufacturer"), brand = o.optString("brand"),
                    model = o.optString("model"), androidVersion = o.optString("androidVersion"),
                    sdkInt = o.optInt("sdkInt"), buildFingerprint = o.optString("buildFingerprint"),
                    romVersion = o.optNonEmpty("romVersion"),
                    hasNativeCallRecording = o.optNonEmpty("hasNativeCallRecording"),
                    nativeRecordingFolderAccessible = if (o.has("nativeRecordingFolderAccessible")) {
                        // optBoolean gives false for any stored value that is neither true nor
                        // "true", so only a missing key means untested.
                        o.optBoolean("nativeRecordingFolderAccessible")
                    } else null,
                    nativeRecordingFormat = o.optNonEmpty("nativeRecordingFormat"),
                    systemScreenRecorderAvailable = o.optNonEmpty("systemScreenRecorderAvailable"),
                    systemScreenRecorderCallAudioTested = o.optNonEmpty("systemScreenRecorderCallAudioTested"),
                    micDuringCall = o.optNonEmpty("micDuringCall"),
                    pstnNativeRecord = o.optNonEmpty("pstnNativeRecord"),
                    pstnAcoustic = o.optNonEmpty("pstnAcoustic"),
                    wechatVoice = o.optNonEmpty("wechatVoice"),
                    wechatVideo = o.optNonEmpty("wechatVideo"),
                    systemRecorder = o.optNonEmpty("systemRecorder"),
                    speakerRemoteCapture = o.optNonEmpty("speakerRemoteCapture"),
                    verifiedAt = o.optLong("verifiedAt").takeIf { it > 0 },
                    verifiedBuild = o.optNonEmpty("verifiedBuild"),
                )
            } catch (_: Exception) { null }
        }

        // Blank and missing keys both come back as null, which keeps "untested" in one form in
        // memory.
        private fun JSONObject.optNonEmpty(key: String): String? =
            optString(key).takeIf { it.isNotEmpty() }

        /**
         * 自动探测。读系统属性填设备身份；
         * 填空项（nativeRecordingFolderAccessible / micDuringCall 等）**不能自动读**，
         * 留 null=未测，由 [recordVerified] 入库。
         *
         * 探测逻辑：
         *   systemScreenRecorderAvailable = 任一 OEM 录屏应用已安装则 YES，否则 null
         */
        fun probe(context: Context): DeviceCaptureProfile {
            // Each listed package is checked with getPackageInfo; any throw, such as
            // NameNotFoundException, counts as not installed, and any stops at the first package
            // found.
            val pm = context.packageManager
            val hasRecorderPkg = OEM_SCREEN_RECORDER_PACKAGES.any {
                try { pm.getPackageInfo(it, 0); true } catch (_: Throwable) { false }
            }
            // Identity fields fall back to "?" when Build gives null; romVersion falls back from
            // INCREMENTAL to DISPLAY and so may still be null.
            return DeviceCaptureProfile(
                manufacturer = Build.MANUFACTURER ?: "?", brand = Build.BRAND ?: "?",
                model = Build.MODEL ?: "?",
                androidVersion = Build.VERSION.RELEASE ?: "?", sdkInt = Build.VERSION.SDK_INT,
                buildFingerprint = Build.FINGERPRINT ?: "?",
                romVersion = Build.VERSION.INCREMENTAL ?: Build.DISPLAY,
                // —— 能自动读的 ——
                systemScreenRecorderAvailable = if (hasRecorderPkg) "YES" else null,
                // —— 填空题：不自动读 ——
                hasNativeCallRecording = null,
                nativeRecordingFolderAccessible = null,
                nativeRecordingFormat = null,
                systemScreenRecorderCallAudioTested = null,
                micDuringCall = null,
                pstnNativeRecord = null, pstnAcoustic = null,
                wechatVoice = null, wechatVideo = null,
                systemRecorder = null, speakerRemoteCapture = null,
                verifiedAt = null, verifiedBuild = null,
            )
        }

        /** 读缓存档案。损坏/缺失 → null。 */
        fun load(context: Context): DeviceCaptureProfile? = try {
            // Both a missing file and one that fromJson cannot parse give null, so callers cannot
            // tell the two apart.
            val f = file(context)
            if (f.exists()) fromJson(f.readText()) else null
        } catch (_: Exception) { null }

        /**
         * 读缓存档案；build 指纹变化则改用新探测的一份（系统升级后旧缓存不可信）。
         * 总能返回一份档案。
         */
        fun loadOrProbe(context: Context): DeviceCaptureProfile {
            // probe runs on every call, even when the cache is valid, because its fingerprint is
            // the comparison value and it is also the fallback result.
            val cached = load(context)
            val fresh = probe(context)
            // For example, after a system update the cached fingerprint differs, so the fresh
            // profile is returned and every earlier test answer is dropped; nothing is written
            // here, so the stale file stays on disk until recordVerified saves.
            return if (cached != null && cached.buildFingerprint == fresh.buildFingerprint) cached else fresh
        }

        /** 写档案；写入失败静默忽略。 */
        fun save(context: Context, p: DeviceCaptureProfile) {
            // writeText replaces the whole file; any Throwable is swallowed, so callers get no
            // sign that a save failed.
            try { file(context).writeText(p.toJson()) } catch (_: Throwable) {}
        }

        /**
         * 把真机验证结果填进当前档案并落盘。
         * 参数为 null 的项保留档案原值。
         *
         * @param hasNativeCallRecording 录音入口存不存在。
         * @param nativeRecordingFormat 系统录音文件格式。
         * @param nativeRecordingFolderAccessible 系统录音文件夹可读性。
         * @param systemScreenRecorderCallAudioTested 用系统录屏能否录到通话声？
         */
        fun recordVerified(
            context: Context,
            micDuringCall: String? = null,
            pstnNativeRecord: String? = null,
            pstnAcoustic: String? = null,
            wechatVoice: String? = null,
            wechatVideo: String? = null,
            systemRecorder: String? = null,
            speakerRemoteCapture: String? = null,
            nativeRecordingFormat: String? = null,
            nativeRecordingFolderAccessible: Boolean? = null,
            hasNativeCallRecording: String? = null,
            systemScreenRecorderCallAudioTested: String? = null,
        ): DeviceCaptureProfile {
            // The base is loadOrProbe, not load, so after a fingerprint change the new answers go
            // onto a fresh profile and old ones are not carried over.
            val p = loadOrProbe(context)
            // A null argument keeps the stored value, so this method can set or change an answer
            // but never reset one to untested. verifiedAt is overwritten on every call, while
            // verifiedBuild takes Build.ID only when the base has none, so it keeps the first
            // build recorded.
            val updated = p.copy(
                hasNativeCallRecording = hasNativeCallRecording ?: p.hasNativeCallRecording,
                nativeRecordingFolderAccessible = nativeRecordingFolderAccessible ?: p.nativeRecordingFolderAccessible,
                nativeRecordingFormat = nativeRecordingFormat ?: p.nativeRecordingFormat,
                systemScreenRecorderCallAudioTested = systemScreenRecorderCallAudioTested ?: p.systemScreenRecorderCallAudioTested,
                micDuringCall = micDuringCall ?: p.micDuringCall,
                pstnNativeRecord = pstnNativeRecord ?: p.pstnNativeRecord,
                pstnAcoustic = pstnAcoustic ?: p.pstnAcoustic,
                wechatVoice = wechatVoice ?: p.wechatVoice,
                wechatVideo = wechatVideo ?: p.wechatVideo,
                systemRecorder = systemRecorder ?: p.systemRecorder,
                speakerRemoteCapture = speakerRemoteCapture ?: p.speakerRemoteCapture,
                verifiedAt = System.currentTimeMillis(),
                verifiedBuild = p.verifiedBuild ?: Build.ID,
            )
            // The merged profile is returned even if the save failed, so the caller's copy can be
            // newer than the file.
            save(context, updated)
            return updated
        }
    }
}
