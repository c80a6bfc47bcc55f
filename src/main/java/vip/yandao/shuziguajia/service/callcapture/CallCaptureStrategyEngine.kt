/*
 * Turns a call type, a measured DeviceCaptureProfile and two folder-set flags into a
 * CallCapturePlan, with no stored state between calls. evaluate rates each strategy from
 * priorityChain in order, takes the first entry that is not NOT_APPLICABLE as the recommendation,
 * and then derives the capability view, confidence, user-action list and device-limited reason
 * from the same profile fields and that recommendation. toCapabilityRecord is separate: it
 * serializes a profile to JSON and feeds nothing back into evaluate.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.net.Uri
import org.json.JSONObject

/**
 * Stateless decision engine. Same inputs → same plan; no I/O, no Android APIs except
 * the [toCapabilityRecord] convenience. Do not whitelist phone/manufacturer strings —
 * feed it a measured [DeviceCaptureProfile].
 */
object CallCaptureStrategyEngine {

    /** Priority order: OEM native record → OEM screen recorder → acoustic/speaker-mic →
     * external companion. VoIP calls skip the OEM native record. */
    fun priorityChain(callType: CallType): List<CaptureStrategy> = when (callType) {
        // PSTN alone gets the native call-record step, so its chain has four entries.
        CallType.PSTN -> listOf(
            CaptureStrategy.STRATEGY_OEM_NATIVE_CALL_RECORD,
            CaptureStrategy.STRATEGY_OEM_SCREEN_RECORDER,
            CaptureStrategy.STRATEGY_ACOUSTIC_SPEAKER_MIC,
            CaptureStrategy.STRATEGY_EXTERNAL_COMPANION,
        )
        // The when must cover every CallType, so any new call type needs a chain here before it
        // compiles.
        CallType.WECHAT_VOICE, CallType.WECHAT_VIDEO, CallType.OTHER_VOIP -> listOf(
            CaptureStrategy.STRATEGY_OEM_SCREEN_RECORDER,
            CaptureStrategy.STRATEGY_ACOUSTIC_SPEAKER_MIC,
            CaptureStrategy.STRATEGY_EXTERNAL_COMPANION,
        )
    }

    /**
     * @param callRecordingFolderSet true if a folder for the *call-recording* role is set up.
     * @param screenRecordingFolderSet true if a folder for the *screen-recording* role is set up.
     *
     * This only selects a plan; it performs no capture itself.
     */
    fun evaluate(
        callType: CallType,
        profile: DeviceCaptureProfile,
        callRecordingFolderSet: Boolean,
        screenRecordingFolderSet: Boolean,
    ): CallCapturePlan {
        // Profile fields are compared as plain strings. Any other value, including null, leaves
        // both flags false, and later branches then fall back to their probe or test states. The
        // two flags can never both be true.
        val micActive = profile.micDuringCall == "MIC_ACTIVE"
        val micSilenced = profile.micDuringCall == "MIC_SILENCED_BY_CALL" ||
            profile.micDuringCall == "MIC_ERROR"

        // map keeps the priority order, and both the recommended pick and the order of
        // requiresUserAction depend on it.
        val strategyEntries = priorityChain(callType).map { strategy ->
            when (strategy) {
                // A measured failure wins over the folder check, so a failed device shows
                // NOT_APPLICABLE even with no folder. With the folder set, a passed test makes it
                // RECOMMENDED.
                CaptureStrategy.STRATEGY_OEM_NATIVE_CALL_RECORD -> when {
                    // Branch order matters. With the folder set, both null and an unrecognised
                    // test value fall through to NEEDS_DEVICE_TEST.
                    profile.pstnNativeRecord == "TESTED_FAIL" ->
                        StrategyEntry(strategy, StrategyStatus.NOT_APPLICABLE, "本机系统通话录音融合已实测失败")
                    !callRecordingFolderSet ->
                        StrategyEntry(strategy, StrategyStatus.NEEDS_USER_SETUP,
                            "需先授权系统通话录音文件夹（一次设置，之后自动监测）")
                    profile.pstnNativeRecord == "TESTED_OK" ->
                        StrategyEntry(strategy, StrategyStatus.RECOMMENDED, "本机系统通话录音融合已实测通过，通话后自动导入融合")
                    else ->
                        StrategyEntry(strategy, StrategyStatus.NEEDS_DEVICE_TEST,
                            "文件夹已就绪；完成一次 PSTN 录制+融合实测后升级为推荐")
                }
                // Uses the same ladder as the native record, keyed on the screen-recorder audio
                // test and the screen-recording folder flag.
                CaptureStrategy.STRATEGY_OEM_SCREEN_RECORDER -> when {
                    profile.systemScreenRecorderCallAudioTested == "TESTED_FAIL" ->
                        StrategyEntry(strategy, StrategyStatus.NOT_APPLICABLE, "本机系统录屏器经实测录不到通话音频")
                    !screenRecordingFolderSet ->
                        StrategyEntry(strategy, StrategyStatus.NEEDS_USER_SETUP, "需先授权系统「屏幕录制」文件夹并导入一段实测")
                    profile.systemScreenRecorderCallAudioTested == "TESTED_OK" ->
                        StrategyEntry(strategy, StrategyStatus.RECOMMENDED, "系统录屏器实测可获通话音频，导入自动 SHA256 入库")
                    else ->
                        StrategyEntry(strategy, StrategyStatus.NEEDS_DEVICE_TEST, "系统录屏器存在；导入一段真实录屏实测后判定")
                }
                // This route never reaches RECOMMENDED. An active mic still yields
                // NEEDS_DEVICE_TEST, so it can only become the recommendation by being the first
                // entry left standing.
                CaptureStrategy.STRATEGY_ACOUSTIC_SPEAKER_MIC -> when {
                    micActive -> StrategyEntry(strategy, StrategyStatus.NEEDS_DEVICE_TEST,
                        "本机通话中并行麦克风测试通过；免提+CALL_EVIDENCE档实录验证")
                    micSilenced -> StrategyEntry(strategy, StrategyStatus.NOT_APPLICABLE,
                        "本机通话中麦克风被系统静音（通话抢占），声学路线不可用")
                    else -> StrategyEntry(strategy, StrategyStatus.NEEDS_DEVICE_TEST,
                        "通话中运行10秒麦克风测试后判定（部分设备通话会抢占麦克风）")
                }
                // This is the last step in every chain and is always RECOMMENDED, so every chain
                // keeps at least one entry that is not NOT_APPLICABLE.
                CaptureStrategy.STRATEGY_EXTERNAL_COMPANION -> StrategyEntry(strategy, StrategyStatus.RECOMMENDED,
                    "专业兜底：外部设备录扬声器双方声音 → 导入 + 时间同步 + SHA256")
                else -> StrategyEntry(strategy, StrategyStatus.NOT_APPLICABLE, "")
            }
        }

        // "Recommended" means the first usable entry, not necessarily one with status RECOMMENDED.
        // Example: a PSTN call with pstnNativeRecord TESTED_FAIL and no screen folder marks the
        // native entry NOT_APPLICABLE, so the screen recorder's NEEDS_USER_SETUP entry is picked.
        val recommended = strategyEntries.firstOrNull { it.status != StrategyStatus.NOT_APPLICABLE }
            ?: StrategyEntry(CaptureStrategy.STRATEGY_STANDARD_MEDIA, StrategyStatus.NOT_APPLICABLE, "无可用路线")

        // Setup reasons first, then device-test reasons
        val requiresUserAction = strategyEntries
            .filter { it.status == StrategyStatus.NEEDS_USER_SETUP }
            .map { it.reason }
            .plus(strategyEntries.filter { it.status == StrategyStatus.NEEDS_DEVICE_TEST }.map { it.reason })

        // ── Five independent capability views ──────────────────────
        val foregroundWechat = CapabilityLevel.YES
        // Mirrors the acoustic entry: an active mic is still pending a test, and a silenced mic or
        // MIC_ERROR means not available.
        val micCapability = when {
            micActive -> CapabilityLevel.YES_PENDING_TEST
            micSilenced -> CapabilityLevel.NOT_AVAILABLE
            else -> CapabilityLevel.PROBE_REQUIRED
        }
        // Follows the recommended strategy, not the whole chain. Example: a WeChat call with the
        // screen folder set but an untested recorder recommends the screen recorder, which gives
        // PROBE_REQUIRED.
        val backgroundVideo = when (recommended.strategy) {
            CaptureStrategy.STRATEGY_OEM_NATIVE_CALL_RECORD ->
                if (profile.pstnNativeRecord == "TESTED_OK")
                    CapabilityLevel.YES else CapabilityLevel.YES_PENDING_TEST
            CaptureStrategy.STRATEGY_OEM_SCREEN_RECORDER ->
                if (profile.systemScreenRecorderCallAudioTested == "TESTED_OK")
                    CapabilityLevel.YES else CapabilityLevel.PROBE_REQUIRED
            CaptureStrategy.STRATEGY_ACOUSTIC_SPEAKER_MIC ->
                if (micActive) CapabilityLevel.YES_PENDING_TEST else CapabilityLevel.PROBE_REQUIRED
            CaptureStrategy.STRATEGY_EXTERNAL_COMPANION -> CapabilityLevel.YES_PENDING_TEST
            else -> CapabilityLevel.NOT_AVAILABLE
        }
        // Fixed for every input.
        val pipAvailability = CapabilityLevel.NOT_AVAILABLE
        // Depends only on the call type and the native-record test; the folder flag is not
        // consulted.
        val callRecordingFusion = if (callType == CallType.PSTN) {
            if (profile.pstnNativeRecord == "TESTED_OK")
                CapabilityLevel.YES else CapabilityLevel.YES_PENDING_TEST
        } else {
            CapabilityLevel.NOT_APPLICABLE
        }
        val view = CallCapabilityView(
            foregroundWechat,
            micCapability,
            backgroundVideo,
            pipAvailability,
            callRecordingFusion,
        )

        // && binds tighter than ||, so each strategy is paired with its own test result. HIGH also
        // needs a verifiedAt timestamp. Example: mic active with no folders set skips HIGH, fails
        // the UNVERIFIED test because the mic is active, and lands on MEDIUM.
        val confidence = when {
            profile.verifiedAt != null &&
                (recommended.strategy == CaptureStrategy.STRATEGY_OEM_NATIVE_CALL_RECORD &&
                    profile.pstnNativeRecord == "TESTED_OK" ||
                 recommended.strategy == CaptureStrategy.STRATEGY_OEM_SCREEN_RECORDER &&
                    profile.systemScreenRecorderCallAudioTested == "TESTED_OK") ->
                Confidence.HIGH
            // UNVERIFIED only when there is neither a working mic nor any configured folder.
            !micActive && !callRecordingFolderSet && !screenRecordingFolderSet -> Confidence.UNVERIFIED
            else -> Confidence.MEDIUM
        }

        // Reasons are appended in a fixed order, each ending with its own separator. ifEmpty turns
        // the no-failure case into null rather than an empty string.
        val deviceLimitedReason = buildString {
            if (micSilenced) append("本设备通话时第三方 App 麦克风被静音（系统/微信抢占），声学双录不可用；")
            if (profile.pstnNativeRecord == "TESTED_FAIL")
                append("本机系统通话录音融合实测失败；")
            if (profile.systemScreenRecorderCallAudioTested == "TESTED_FAIL")
                append("本机系统录屏器录不到通话音频；")
        }.ifEmpty { null }

        return CallCapturePlan(
            callType = callType,
            strategyChain = strategyEntries,
            recommended = recommended,
            capabilities = view,
            confidence = confidence,
            requiresUserAction = requiresUserAction,
            deviceLimitedReason = deviceLimitedReason,
        )
    }

    /** Convenience: serialize [profile] into the device-capability-record JSON format. */
    fun toCapabilityRecord(profile: DeviceCaptureProfile, uri: Uri?): String =
        JSONObject().apply {
            // Each nullable profile field is replaced by "UNTESTED", "" or 0L, so those keys are
            // always written. The source is the URI string, or "local" when uri is null.
            put("schema", "device_capture_capabilities/v1")
            put("manufacturer", profile.manufacturer)
            put("model", profile.model)
            put("android_version", profile.androidVersion)
            put("rom_version", profile.romVersion ?: "")
            put("pstn_native_record", profile.pstnNativeRecord ?: "UNTESTED")
            put("pstn_acoustic", profile.pstnAcoustic ?: "UNTESTED")
            put("wechat_voice", profile.wechatVoice ?: "UNTESTED")
            put("wechat_video", profile.wechatVideo ?: "UNTESTED")
            put("system_recorder", profile.systemRecorder ?: "UNTESTED")
            put("mic_during_call", profile.micDuringCall ?: "UNTESTED")
            put("speaker_remote_capture", profile.speakerRemoteCapture ?: "UNTESTED")
            put("verified_at", profile.verifiedAt ?: 0L)
            put("verified_build", profile.verifiedBuild ?: "")
            put("source", uri?.toString() ?: "local")
        }.toString()
}
