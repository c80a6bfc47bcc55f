/*
 * Backs the capture evidence screen: it loads capture preferences from app settings, lists and
 * manages EvidenceVault items, runs capture self-tests, and drives the import of native call
 * recordings, system screen recordings and companion audio into the vault. State is exposed as
 * MutableStateFlow fields that the UI reads. Most actions launch coroutines in viewModelScope,
 * often on Dispatchers.IO, and report back through those flows or through callbacks. The native,
 * screen and companion imports share the importBusy guard, and the screen and companion imports
 * copy files through importUriToVault. Dual-track merging runs in order: pick an audio into
 * mergeAudio, run computeSync for a screen item, optionally set a manual correction, then merge,
 * which stores a MERGED_DERIVATIVE item.
 */
package vip.yandao.shuziguajia.ui.capture

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.service.CaptureAudioMode
import vip.yandao.shuziguajia.service.CaptureSelfTest
import vip.yandao.shuziguajia.service.RecorderState
import vip.yandao.shuziguajia.service.ScreenRecorderService
import vip.yandao.shuziguajia.service.callcapture.AcousticProfiles
import vip.yandao.shuziguajia.service.callcapture.CallAudioSelfTest
import vip.yandao.shuziguajia.service.callcapture.CallCapturePlan
import vip.yandao.shuziguajia.service.callcapture.CallMergeEngine
import vip.yandao.shuziguajia.service.callcapture.CallType
import vip.yandao.shuziguajia.service.callcapture.CaptureTimelineSynchronizer
import vip.yandao.shuziguajia.service.callcapture.CompanionCaptureProvider
import vip.yandao.shuziguajia.service.callcapture.DeviceCaptureProfile
import vip.yandao.shuziguajia.service.callcapture.NativeCallRecordingProvider
import vip.yandao.shuziguajia.service.callcapture.NativeRecordingCandidate
import vip.yandao.shuziguajia.service.callcapture.SystemScreenRecordingImportProvider

/**
 * 采证保险箱视图模型：录屏证据、采集自检、通话录音导入与双轨合并。
 */
class CaptureViewModel(
    internal val app: DataOsApp,
) : ViewModel() {

    /** 录屏服务状态。 */
    val recorderState: StateFlow<RecorderState> = ScreenRecorderService.state

    /** 是否可用系统内录（MediaProjection 内录需 Android 10+） */
    val canSystemAudio: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /**
     * Vault items as last read by refresh(); stays empty until the first refresh in init
     * completes.
     */
    val evidence = MutableStateFlow<List<EvidenceVault.EvidenceItem>>(emptyList())

    /** 采集音源（持久化到设置）。 */
    val audioMode = MutableStateFlow(CaptureAudioMode.MIC)

    /**
     * Default of 7 applies only until init copies the stored retention from settings.
     */
    val retentionDays = MutableStateFlow(7)

    /**
     * Last self-test result as JSON text; empty until loaded from settings or produced by
     * runSelfTest.
     */
    val selfTestJson = MutableStateFlow("")

    /**
     * Guards runSelfTest against starting a second run while one is in progress.
     */
    val selfTestRunning = MutableStateFlow(false)

    /** 自检当前阶段（mic / system）。 */
    val selfTestPhase = MutableStateFlow("mic")

    /**
     * Settings are read one value at a time with first(), so each field gets the stored value once
     * and does not follow later settings changes.
     */
    init {
        // Dispatched (not immediate), so it runs after construction: it reaches the call-capture
        // properties declared further down, which an immediate start would find unset.
        viewModelScope.launch(Dispatchers.Main) {
            val s = app.settings
            val mode = s.captureAudioMode.first()
            // A stored name that is not a CaptureAudioMode constant makes valueOf throw, and the
            // mode falls back to MIC.
            audioMode.value = runCatching {
                CaptureAudioMode.valueOf(mode)
            }.getOrDefault(CaptureAudioMode.MIC)
            // A saved SYSTEM choice is downgraded to MIC on devices below Android 10, where
            // canSystemAudio is false.
            if (audioMode.value == CaptureAudioMode.SYSTEM && !canSystemAudio) {
                audioMode.value = CaptureAudioMode.MIC
            }
            retentionDays.value = s.captureRetentionDays.first()
            selfTestJson.value = s.captureSelftest.first()
            // The first refresh shows the list right away; the second one, after enforceRetention,
            // drops the items that retention removed.
            refresh()
            // 进入时按保留期清理过期证据
            EvidenceVault.enforceRetention(app)
            refresh()
            // Call-capture state loads last, after the evidence list work above has been started.
            loadCallCaptureState()
        }
        // 录屏服务状态变化时同步当前音源
        viewModelScope.launch { recorderState.collect { st ->
            if (st is RecorderState.Active) { audioMode.value = st.audioMode; app.settings.saveCaptureAudioMode(st.audioMode.name) } } }
    }

    /**
     * Each call starts its own coroutine, and whichever list read finishes last is the one shown.
     */
    fun refresh() {
        viewModelScope.launch { evidence.value = EvidenceVault.list(app) }
    }

    /**
     * Selecting a mode saves both the mode and the retention days, because persist always writes
     * the pair.
     */
    fun selectMode(mode: CaptureAudioMode) {
        audioMode.value = mode
        persist()
    }

    /**
     * Sets the retention days only; old items are pruned when enforceRetention runs during init.
     */
    fun selectRetention(days: Int) {
        retentionDays.value = days
        persist()
    }

    /**
     * Reads both flows when the coroutine runs, so the latest values are the ones saved.
     */
    private fun persist() {
        viewModelScope.launch {
            app.settings.saveCapturePrefs(audioMode.value.name, retentionDays.value)
        }
    }

    /**
     * The list is refreshed after the vault change so the keep flag shows in the UI.
     */
    fun setKeep(evidenceId: String, keep: Boolean) {
        viewModelScope.launch { EvidenceVault.setKeep(app, evidenceId, keep); refresh() }
    }

    /**
     * Refreshes after deleting so the removed item leaves the list.
     */
    fun delete(evidenceId: String) {
        viewModelScope.launch { EvidenceVault.delete(app, evidenceId); refresh() }
    }

    /**
     * Returns null when the vault has no file for the id, or when FileProvider cannot map the file
     * under the ".evidence" authority (the same authority exportPackage uses).
     */
    fun playUri(context: Context, evidenceId: String): Uri? {
        val f = EvidenceVault.fileFor(context, evidenceId) ?: return null
        return runCatching {
            FileProvider.getUriForFile(context, context.packageName + ".evidence", f)
        }.getOrNull()
    }

    /**
     * 运行本机采集自检（麦克风 + 系统），结果以 JSON 保存到设置。
     */
    fun runSelfTest(resultCode: Int, data: Intent) {
        // Returns early while a run is in progress; the flag is cleared only when the callback
        // finishes.
        if (selfTestRunning.value) return
        selfTestRunning.value = true
        // Phase starts at "mic"; CaptureSelfTest reports later phases through its callback.
        selfTestPhase.value = "mic"
        // In the recorder's foreground service, where Android 10+ hands out the projection.
        ScreenRecorderService.runSelfTest(app) { service ->
            val json = try {
                CaptureSelfTest.run(service, resultCode, data) { selfTestPhase.value = it }.toString()
            } catch (e: Exception) {
                // Any failure becomes an {"error": ...} JSON, using the exception's class name
                // when there is no message.
                JSONObject().put("error", e.message ?: e::class.java.simpleName).toString()
            }
            selfTestJson.value = json
            // A failed save is swallowed, so the in-memory JSON can differ from the stored one.
            runCatching { runBlocking { app.settings.saveCaptureSelftest(json) } }
            selfTestRunning.value = false
        }
    }

    /**
     * 导出证据包，经 FileProvider 以 content:// Uri 交出。
     */
    fun exportPackage(context: Context, evidenceId: String, onReady: (Uri) -> Unit, onError: (String) -> Unit) {
        // Reads the device id, builds the package and maps it to a Uri on IO, then runs the
        // callbacks on Main.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val deviceId = app.settings.ensureDeviceId()
                // The package records "?" as the version when the package info or its versionName
                // is unavailable.
                val version = runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrNull() ?: "?"
                val pkg = EvidenceVault.exportPackage(context, evidenceId, deviceId, version)
                val uri = FileProvider.getUriForFile(context, context.packageName + ".evidence", pkg)
                withContext(Dispatchers.Main) { onReady(uri) }
            } catch (e: Exception) {
                // Any exception, including one from FileProvider, reaches onError; a missing
                // message becomes the generic text.
                withContext(Dispatchers.Main) { onError(e.message ?: "导出失败") }
            }
        }
    }

    // ════ 通话录音 ════

    /** 设备采集档案；null=尚未加载。 */
    val profile = MutableStateFlow<DeviceCaptureProfile?>(null)
    /** 通话种类。 */
    val callType = MutableStateFlow(CallType.PSTN)
    /**
     * True when a call-recording folder Uri string is stored; together with screenFolderSet it
     * feeds callPlan.
     */
    val callFolderSet = MutableStateFlow(false)
    val screenFolderSet = MutableStateFlow(false)
    /** 声学档名称。见 [AcousticProfiles]。 */
    val acousticProfile = MutableStateFlow("CALL_EVIDENCE")
    /** DSP 效果支持情况（加载时探测）。 */
    val dspSupport = MutableStateFlow(AcousticProfiles.DspSupport(false, false, false))
    /** 通话采集路由计划。 */
    val callPlan: Flow<CallCapturePlan?> =
        combine(callType, profile, callFolderSet, screenFolderSet) { type, deviceProfile, callFolder, screenFolder ->
            CallPlanEvaluator()(type, deviceProfile, callFolder, screenFolder)
        }

    /**
     * Run once from init; each folder flag only records whether a non-empty Uri string is stored.
     */
    private fun loadCallCaptureState() {
        viewModelScope.launch {
            profile.value = DeviceCaptureProfile.loadOrProbe(app)
            callFolderSet.value = app.settings.captureCallFolder.first().isNotEmpty()
            screenFolderSet.value = app.settings.captureScreenFolder.first().isNotEmpty()
            acousticProfile.value = app.settings.captureAcousticProfile.first()
            dspSupport.value = AcousticProfiles.hasEffects()
        }
    }

    /** 重新探测设备档案；构建指纹未变时保留已验证的结果。 */
    fun reprobeProfile() {
        // Probes again and, when the build fingerprint is unchanged, keeps the previously verified
        // answers over the fresh probe's.
        viewModelScope.launch {
            val fresh = DeviceCaptureProfile.probe(app)
            val prev = profile.value
            // A null prev (nothing loaded yet) or a changed fingerprint means the fresh probe
            // replaces every field, discarding earlier verification.
            profile.value = if (prev != null && prev.buildFingerprint == fresh.buildFingerprint)
                fresh.copy(
                    nativeRecordingFolderAccessible = prev.nativeRecordingFolderAccessible,
                    nativeRecordingFormat = prev.nativeRecordingFormat,
                    systemScreenRecorderCallAudioTested = prev.systemScreenRecorderCallAudioTested,
                    micDuringCall = prev.micDuringCall, pstnNativeRecord = prev.pstnNativeRecord,
                    pstnAcoustic = prev.pstnAcoustic, wechatVoice = prev.wechatVoice,
                    wechatVideo = prev.wechatVideo, systemRecorder = prev.systemRecorder,
                    speakerRemoteCapture = prev.speakerRemoteCapture,
                    verifiedAt = prev.verifiedAt, verifiedBuild = prev.verifiedBuild,
                ) else fresh
            // Whichever profile was chosen is written back, so the merged result survives a
            // restart.
            DeviceCaptureProfile.save(app, profile.value!!)
        }
    }

    fun onCallFolderPicked(uri: Uri?) {
        viewModelScope.launch { saveCallFolder(uri) }
    }

    fun onScreenFolderPicked(uri: Uri?) {
        viewModelScope.launch { saveScreenFolder(uri) }
    }

    // ---- 原生通话录音发现与导入 ----

    val nativeCandidates = MutableStateFlow<List<NativeRecordingCandidate>>(emptyList())
    /**
     * Shared by scanNativeRecordings and scanScreenRecordings, so the UI shows one busy state for
     * either scan.
     */
    val scanning = MutableStateFlow(false)
    /**
     * Null while scanning or after results are found, "NONE" when nothing matched,
     * "ERROR:<message>" on failure.
     */
    val scanNote = MutableStateFlow<String?>(null)
    /**
     * One flag for native, screen and companion imports, so only one import runs at a time.
     */
    val importBusy = MutableStateFlow(false)

    /** 在录屏前后各 15 分钟范围内查找原生通话录音；无结果时 scanNote 为 NONE。 */
    fun scanNativeRecordings(screenEvidence: EvidenceVault.EvidenceItem) {
        viewModelScope.launch(Dispatchers.IO) {
            // Clears earlier candidates and notes before scanning, so stale results are never
            // shown beside a new scan.
            scanning.value = true; scanNote.value = null; nativeCandidates.value = emptyList()
            try {
                // An empty stored folder becomes null, and findAll is then called without a
                // folder.
                val folder = app.settings.captureCallFolder.first().takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
                // Example: created at 1,000,000 ms with a 60,000 ms recording gives from = 100,000
                // and to = 1,960,000, a window 15 minutes wider on each side.
                val from = screenEvidence.createdAtObserved - 15 * 60_000L
                val to = screenEvidence.createdAtObserved + screenEvidence.durationMs + 15 * 60_000L
                val found = NativeCallRecordingProvider.findAll(app, folder, from, to)
                nativeCandidates.value = found
                if (found.isEmpty()) scanNote.value = "NONE"
            } catch (e: Exception) {
                scanNote.value = "ERROR:${e.message}"
            } finally {
                // Cleared in finally, so a failed scan does not leave the UI stuck in the scanning
                // state.
                scanning.value = false
            }
        }
    }

    /** 将原生通话录音导入证据库。 */
    fun importNativeRecording(candidate: NativeRecordingCandidate, onDone: (String) -> Unit) {
        // Returns at once if another import holds importBusy; the flag is claimed before the
        // coroutine starts.
        if (importBusy.value) return
        importBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // The task imports the recording, selects it as the fusion audio, clears the busy flag
            // and refreshes the list on both paths.
            var failed: String? = null
            // The callback stores the error in failed, so the code below can tell whether the
            // import succeeded.
            ImportNativeRecordingTask(candidate, this@CaptureViewModel) { err ->
                failed = err
                onDone(if (err == null) "IMPORT_OK:${mergeAudio.value?.vaultEvidenceId}" else "IMPORT_ERROR:$err")
            }()
            if (failed == null) {
                // A recording that was read into the vault shows the folder is readable, and in
                // what format the system records.
                DeviceCaptureProfile.recordVerified(app, nativeRecordingFolderAccessible = true,
                    nativeRecordingFormat = candidate.mime.ifEmpty { null })
                // Reloads the profile so the UI sees the newly recorded verification.
                profile.value = DeviceCaptureProfile.loadOrProbe(app)
            }
        }
    }

    /** 将 Uri 指向的文件复制进证据库并登记，返回证据项；登记失败时删除临时文件。 */
    internal suspend fun importUriToVault(
        uri: Uri, ext: String, sourceType: String, mime: String,
        durationMs: Long, createdAtObserved: Long, extra: String,
    ): EvidenceVault.EvidenceItem {
        // The copy goes to a .part file first. It is removed if the copy or the registration in the
        // vault throws, and the exception is rethrown.
        // The vault folder is made here too: the first evidence of a new install may be an import.
        val tmp = File(EvidenceVault.dir(app).apply { mkdirs() }, EvidenceVault.newFileName(ext) + ".part")
        // On success the vault item is returned; the registered file is whatever add does with
        // tmp.
        return try {
            // A null stream from the resolver becomes an exception, which reaches the catch and
            // deletes the partial file.
            app.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { input.copyTo(it) }
            } ?: error("无法读取所选文件")
            EvidenceVault.add(app, tmp, sourceType, mime,
                durationMs,
                "", 0,
                app.settings.ensureDeviceId(),
                runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "?",
                createdAtObserved.takeIf { it > 0 } ?: System.currentTimeMillis(),
                extra)
        } catch (e: Exception) { runCatching { tmp.delete() }; throw e }
    }

    // ---- 系统录屏导入 ----

    val screenNewRecordings = MutableStateFlow<List<SystemScreenRecordingImportProvider.NewRecording>>(emptyList())
    /**
     * Result of analyzing the last imported system recording; cleared at the start of every screen
     * scan.
     */
    val screenAnalysis = MutableStateFlow<SystemScreenRecordingImportProvider.Analysis?>(null)
    val screenScanNote = MutableStateFlow<String?>(null)
    /** 最近导入的系统录屏证据 id。 */
    val screenAnalysisEvidenceId = MutableStateFlow<String?>(null)

    /**
     * Uses the same scanning flag as the native scan, but reports through screenScanNote.
     */
    fun scanScreenRecordings() {
        viewModelScope.launch(Dispatchers.IO) {
            scanning.value = true; screenScanNote.value = null
            screenNewRecordings.value = emptyList(); screenAnalysis.value = null
            try {
                // With no folder granted, error() throws inside the try, and the message lands in
                // screenScanNote.
                val folder = app.settings.captureScreenFolder.first().takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
                    ?: error("先授权屏幕录制文件夹")
                // Only recordings newer than the stored since value are listed, according to the
                // settings entry passed to listNew.
                val since = app.settings.captureScreenFolderSince.first()
                val found = SystemScreenRecordingImportProvider.listNew(app, folder, since)
                screenNewRecordings.value = found
                if (found.isEmpty()) screenScanNote.value = "NONE"
            } catch (e: Exception) {
                screenScanNote.value = "ERROR:${e.message}"
            } finally {
                scanning.value = false
            }
        }
    }

    /** 导入系统录屏并分析其音轨。 */
    fun importScreenRecording(rec: SystemScreenRecordingImportProvider.NewRecording) {
        if (importBusy.value) return
        importBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Analysis runs before the copy, so its duration and audio facts can go into the
                // item's extra text.
                val a = SystemScreenRecordingImportProvider.analyze(app, rec.uri)
                val item = importUriToVault(rec.uri, "mp4", "IMPORTED_VIDEO", "video/mp4",
                    a.durationMs, rec.lastModifiedMs,
                    extra = "systemScreenRecorder=true hasAudio=${a.hasAudioTrack} audible=${a.audible} rms=${a.audioRmsDbfs}")
                // The analysis and the new evidence id are set together, after the vault item
                // exists.
                screenAnalysis.value = a; screenAnalysisEvidenceId.value = item.evidenceId
            } catch (e: Exception) {
                screenScanNote.value = "ERROR:${e.message}"
            } finally {
                // Busy is released and the list refreshed on both success and failure.
                importBusy.value = false
                refresh()
            }
        }
    }

    /** 记录系统录屏能否录到通话声音的人工确认结果。 */
    fun confirmSystemRecorderTest(ok: Boolean) {
        // The confirmation is recorded on IO by ConfirmSystemRecorderTest, which is given this
        // view model.
        viewModelScope.launch(Dispatchers.IO) { ConfirmSystemRecorderTest(ok, this@CaptureViewModel)() }
    }

    /**
     * Guards runCallMicTest against a second start; callTestSeconds tracks progress in seconds.
     */
    val callTestRunning = MutableStateFlow(false)
    val callTestSeconds = MutableStateFlow(0)
    val callTestResult = MutableStateFlow<CallAudioSelfTest.Result?>(null)

    /** 通话中麦克风可用性测试，结果写入设备档案。 */
    fun runCallMicTest() {
        // A test already running makes this call a no-op.
        if (callTestRunning.value) return
        callTestRunning.value = true; callTestSeconds.value = 0
        viewModelScope.launch(Dispatchers.IO) {
            val result = try {
                // The progress callback's second argument is ignored; only elapsed seconds reach
                // the UI.
                CallAudioSelfTest.run(app) { sec, _ -> callTestSeconds.value = sec }
            } catch (e: Exception) {
                // The message goes into errNote, which is not a flow, so the UI is not told it
                // changed.
                errNote = e.message
                // A failed run still yields a Result with verdict MIC_ERROR and -96.0 levels, so
                // the profile is updated on every run.
                CallAudioSelfTest.Result("MIC_ERROR", -96.0, -96.0, 0, 0, 44100, 0L)
            }
            callTestResult.value = result
            // The verdict is stored as the device's micDuringCall answer whether the test passed
            // or failed.
            DeviceCaptureProfile.recordVerified(app, micDuringCall = result.verdict)
            // 麦克风在通话中可用时，声学采集标记为待测
            if (result.verdict == "MIC_ACTIVE")
                DeviceCaptureProfile.recordVerified(app, pstnAcoustic = "UNTESTED")
            // Reloads the saved profile so the UI reflects both recorded answers.
            profile.value = DeviceCaptureProfile.loadOrProbe(app)
            callTestRunning.value = false
        }
    }

    /**
     * Holds only the last exception message from the call mic test; a later successful run does
     * not clear it.
     */
    var errNote: String? = null

    /**
     * The in-memory name changes right away; the setting is saved in the background.
     */
    fun selectAcousticProfile(name: String) {
        acousticProfile.value = name
        viewModelScope.launch { app.settings.saveCaptureAcousticProfile(name) }
    }

    // ════ 双轨合并 ════

    data class MergeAudioSelection(
        val vaultEvidenceId: String, val durationMs: Long,
        val audioEndWallMs: Long, val label: String,
    )

    /** 当前选中的、已入证据库的通话录音。 */
    val mergeAudio = MutableStateFlow<MergeAudioSelection?>(null)
    /**
     * Screen item chosen in computeSync; merge uses it as the video parent.
     */
    val mergeScreenId = MutableStateFlow<String?>(null)
    /**
     * Null until computeSync succeeds; reset to null on a sync error.
     */
    val syncResult = MutableStateFlow<CaptureTimelineSynchronizer.SyncResult?>(null)
    /** 手动微调毫秒（钳制在 ±2000）。 */
    val manualCorrectionMs = MutableStateFlow(0L)
    val merging = MutableStateFlow(false)
    /**
     * "OK:<id>" after a merge, "ERROR:<message>" on merge failure, "SYNC_ERROR:<message>" from
     * computeSync.
     */
    val mergeNote = MutableStateFlow<String?>(null)

    /** 导入外部伴随录音并设为待合并音轨。 */
    fun importCompanion(uri: Uri?, onDone: (String) -> Unit) {
        /**
         * A cancelled picker (null Uri) or a running import ends the call before the busy flag is
         * taken.
         */
        if (uri == null || importBusy.value) return
        importBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            var note: String? = null
            try {
                val info = CompanionCaptureProvider.probe(app, uri)
                // The extension is taken after the last dot and lowercased, e.g. "Call.MP3" gives
                // "mp3"; a name without a dot gives "m4a".
                val item = importUriToVault(uri, info.displayName.substringAfterLast('.', "m4a").lowercase(), "IMPORTED_COMPANION", "audio/*",
                    info.durationMs, info.lastModifiedMs.takeIf { it > 0 } ?: System.currentTimeMillis(),
                    extra = "source=external_companion name=${info.displayName}")
                // 外部录音的结束时间取文件最后修改时间
                mergeAudio.value = MergeAudioSelection(
                    item.evidenceId, info.durationMs, info.lastModifiedMs, info.displayName)
            } catch (e: Exception) {
                note = e.message ?: e::class.java.simpleName
            } finally {
                importBusy.value = false
                refresh()
                // onDone always runs on Main, with "IMPORT_OK" on success or the error text.
                withContext(Dispatchers.Main) { onDone(note ?: "IMPORT_OK") }
            }
        }
    }

    /** 为选定的录屏与音轨计算时间同步结果。 */
    fun computeSync(screenEvidence: EvidenceVault.EvidenceItem) {
        // Without a selected audio nothing happens and the previous sync result stays.
        val audio = mergeAudio.value ?: return
        // Set before the background work starts, so merge uses this screen even if the sync fails.
        mergeScreenId.value = screenEvidence.evidenceId
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val timeline = CaptureTimelineSynchronizer.loadSession(app, screenEvidence.evidenceId)
                val callStart = CaptureTimelineSynchronizer.callStartWallMsOf(timeline)
                val audioEnd = audio.audioEndWallMs
                // 录音时长为 0 时从文件头探测；仍为 0 则拒绝估算
                var audioDur = audio.durationMs
                // A non-positive stored duration triggers a probe of the vault file; a missing
                // file leaves it at 0, and require below rejects it.
                if (audioDur <= 0) {
                    val audioFile = EvidenceVault.fileFor(app, audio.vaultEvidenceId)
                    audioDur = if (audioFile != null)
                        NativeCallRecordingProvider.probeDurationMs(app, Uri.fromFile(audioFile)) else 0L
                }
                require(audioDur > 0) { "通话录音时长未知（先实测，绝不猜）" }
                // With no known audio end, the audio is assumed to end audioDur after the screen
                // start, e.g. 1,000,000 + 30,000 = 1,030,000.
                val safeAudioEnd = if (audioEnd > 0) audioEnd else screenEvidence.createdAtObserved + audioDur
                syncResult.value = CaptureTimelineSynchronizer.computeSync(
                    screenEvidence.createdAtObserved,
                    screenEvidence.durationMs,
                    safeAudioEnd,
                    audioDur,
                    callStart)
                // A new sync drops the earlier manual nudge so it is not applied to different
                // timing.
                manualCorrectionMs.value = 0L
            } catch (e: Exception) {
                syncResult.value = null; mergeNote.value = "SYNC_ERROR:${e.message}"
            }
        }
    }

    /**
     * Example: 2500 becomes 2000 and -3000 becomes -2000.
     */
    fun setManualCorrection(ms: Long) { manualCorrectionMs.value = ms.coerceIn(-2000L, 2000L) }

    /** 当前生效起点偏移（毫秒）= 自动建议 + 微调，钳制在 ±8000；NO_OVERLAP 时为 null（不可合成）。 */
    fun effectiveOffsetMs(): Long? {
        // No sync result means there is no offset, and merge will not run.
        val s = syncResult.value ?: return null
        if (s.status == CaptureTimelineSynchronizer.SyncStatus.NO_OVERLAP) return null
        // Example: an automatic 7000 plus a manual 2000 gives 9000, which the clamp cuts to 8000.
        return (s.audioStartOffsetMs + manualCorrectionMs.value).coerceIn(-8000L, 8000L)
    }

    /** 按生效偏移合成录屏与通话录音，结果作为 MERGED_DERIVATIVE 入库。 */
    fun merge() {
        // Merge needs a selected audio, a screen from computeSync and a usable offset; any one
        // missing makes it return silently.
        val audio = mergeAudio.value ?: return
        val screenId = mergeScreenId.value ?: return
        val offset = effectiveOffsetMs() ?: return
        // Checked after the preconditions, so a second tap while merging does nothing.
        if (merging.value) return
        merging.value = true; mergeNote.value = null
        viewModelScope.launch(Dispatchers.IO) {
            // 合成结果先写入 .part 临时文件；合成或入库失败时删除
            val tmp = File(EvidenceVault.dir(app), EvidenceVault.newFileName("mp4") + ".part")
            try {
                val videoFile = EvidenceVault.fileFor(app, screenId) ?: error("录屏原始文件缺失")
                val audioFile = EvidenceVault.fileFor(app, audio.vaultEvidenceId) ?: error("通话录音原始文件缺失")
                // The engine writes the combined output into tmp using the clamped offset.
                val result = CallMergeEngine.merge(app, videoFile, Uri.fromFile(audioFile), offset, tmp)
                // The extra text records both parents and all offset parts, so the derivative can
                // be traced to its inputs.
                val merged = EvidenceVault.add(
                    app, tmp,
                    "MERGED_DERIVATIVE",
                    "video/mp4",
                    result.videoDurationMs,
                    "FUSED_CALL_AUDIO",
                    0,
                    app.settings.ensureDeviceId(),
                    runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: "?",
                    System.currentTimeMillis(),
                    "parents=screen:$screenId+audio:${audio.vaultEvidenceId} offsetMs=$offset " +
                            "autoOffsetMs=${syncResult.value?.audioStartOffsetMs} manualMs=${manualCorrectionMs.value} " +
                            "spreadMs=${syncResult.value?.estimateSpreadMs} padMs=${result.plan.audioPadStartMs} " +
                            "trimMs=${result.plan.audioTrimStartMs} truncatedTailMs=${result.plan.truncatedTailMs}")
                mergeNote.value = "OK:${merged.evidenceId}"
                refresh()
            } catch (e: Exception) {
                // Removes the partial output; a delete failure is ignored, so the merge error is
                // still reported.
                runCatching { tmp.delete() }
                mergeNote.value = "ERROR:${e.message}"
            } finally {
                // Released in finally so a failed merge can be retried.
                merging.value = false
            }
        }
    }

    /**
     * Clears the selection and sync state but leaves merging and importBusy untouched.
     */
    fun resetMerge() {
        mergeAudio.value = null; mergeScreenId.value = null; syncResult.value = null
        manualCorrectionMs.value = 0L; mergeNote.value = null
    }
}
