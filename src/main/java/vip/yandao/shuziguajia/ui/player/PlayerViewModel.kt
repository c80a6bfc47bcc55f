/*
 * Runs one media playback session on ExoPlayer and keeps everything the screen shows in a single
 * MutableStateFlow of UiState, which each change replaces through copy. open stores the source,
 * reads saved progress and subtitle drift, and builds the player. For "pc" sources it also starts
 * external subtitle loading and an audio probe, and the probe may move playback from the direct
 * stream ("L0") to the PC compat stream ("L2"). Most actions launch in viewModelScope, refresh the
 * file token, then rebuild the media item through swapMediaItem. On L2 every position is shifted
 * by l2StartMs, because each compat stream restarts at zero. External subtitles are cached under
 * cacheDir/subs, retimed by a global offset plus a two-anchor scale/offset fit, and attached again
 * to the media item.
 */
package vip.yandao.shuziguajia.ui.player

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.MediaProbeInfo
import vip.yandao.shuziguajia.api.MediaVersion
import vip.yandao.shuziguajia.api.RescueProblem
import vip.yandao.shuziguajia.api.RescueSuggestions
import vip.yandao.shuziguajia.store.WatchHistoryEntry

/**
 * The opt-in covers the Media3 APIs marked unstable that the player setup uses, such as the
 * decoder fallback switch on the renderers factory.
 */
@OptIn(UnstableApi::class)
class PlayerViewModel(internal val app: DataOsApp) : ViewModel() {
    /** 音频延迟校正处理器 */
    internal val audioOffset = AudioOffsetProcessor()

    /**
     * Holds all UI-facing data. Every mutation in this class reads state.value, copies it with
     * changed fields and writes it back, so the UI sees each change as one new UiState.
     */
    val state = MutableStateFlow(UiState())
    /**
     * Saves progress every 5 s once the player is ready. It is restarted together with ticker by
     * startTicker and cancelled in onCleared.
     */
    private var progressJob: Job? = null
    /**
     * Publishes position, duration and buffered position every 500 ms.
     */
    private var ticker: Job? = null
    /**
     * Follows the task created by sendPcJob. A new job cancels the previous poller, so only the
     * latest task is watched.
     */
    private var jobPoller: Job? = null
    /**
     * Follows the compat-copy task from requestCompatCopy. pollCompatTask refuses to start a
     * second one while this job is active.
     */
    private var l3Poller: Job? = null
    /**
     * Follows the task of the latest rescue scan. startRescueScan cancels any earlier one before
     * it launches a new one.
     */
    private var rescuePoller: Job? = null
    /**
     * Null until buildPlayer runs inside open's coroutine, and null again after onCleared releases
     * it. Callers outside can read it but never replace it.
     */
    var player: ExoPlayer? = null
        private set
    /**
     * PC base URL taken from pairing. open and pcBase fill it. effectiveStreamUrl reads it
     * directly, without suspending, and uses an empty string when it is still null.
     */
    private var pcBaseCache: String? = null

    /**
     * Builds the key under which progress, subtitle drift and watch history are stored. With no
     * source it returns an empty string. For a "pc" source with assetId 42 the key is "pc:42"; any
     * other kind uses the hash of its stream URL.
     */
    private fun getMediaKey(): String {
        val source = state.value.source ?: return ""
        // 使用 kind + 内容 ID 作为唯一键：电脑源按 assetId（其地址带会过期的 token），其余按地址
        val contentId = if (source.kind != "pc") source.streamUrl.hashCode() else source.assetId
        return "${source.kind}:$contentId"
    }

    /**
     * 打开媒体：
     * 1. 存入 source
     * 2. 异步读上次进度，若合理则记下续播位置（弹窗由 UI 显示）
     * 3. 立即 buildPlayer()
     * 4. 异步加载外挂字幕
     */
    fun open(kind: String, assetId: Long, title: String, rawUrl: String, fileToken: String?) {
        // open runs at most once per view model. Once a source is set, later calls are ignored,
        // even for different media.
        if (state.value.source != null) return

        // pcBase 缓存：与进度读取合并为一次 viewModelScope.launch
        viewModelScope.launch {
            // first() takes one snapshot of the pairing settings instead of collecting updates.
            val pair = app.settings.pairing.first()
            val pcUrl = pair.pcUrl ?: ""
            pcBaseCache = pcUrl

            // For PC sources rawUrl is a path on the PC service. Trimming the base's trailing
            // slashes avoids a doubled slash when the path itself starts with one.
            val streamUrl = if (kind == "pc") pcUrl.trimEnd('/') + rawUrl else rawUrl
            // The source must be in state before getMediaKey and buildPlayer run, because both
            // read it from state rather than from the parameters.
            state.value = state.value.copy(
                source = MediaSource(kind, assetId, title, streamUrl, fileToken)
            )

            // ── 读上次进度 ──
            val mediaKey = getMediaKey()
            // The resume prompt appears only when the saved position is past 10 s and more than 30
            // s before the end. With a 600000 ms duration, 60000 prompts, while 575000 does not,
            // since it is above 570000.
            val progress = app.settings.loadProgress(mediaKey)
            if (progress != null && progress.positionMs > 10_000
                && progress.positionMs < progress.durationMs - 30_000) {
                state.value = state.value.copy(
                    resumePromptMs = progress.positionMs,
                )
            }

            // ── 恢复已保存的字幕偏移（首次打开时应用）──
            app.settings.loadSubDrift(mediaKey)?.let { d ->
                state.value = state.value.copy(
                    subDrift = SubDrift(d.scale, d.offsetSec, d.subName),
                )
            }

            // ── 立即建播放器 ──
            buildPlayer()

            // ── 异步加载外挂字幕 + 嗅探（不阻塞播放启动）──
            if (kind == "pc" && fileToken != null) {
                // Both calls only launch coroutines of their own, so the player built just above
                // starts without waiting for subtitles or the probe.
                loadExternalSubtitles(pcUrl, assetId, fileToken)
                // 后台探测音频轨道信息：无声 / 非标视频时提前供用户切到「电脑兼容版 L2」
                probeAndDecide(assetId, fileToken)
            }
        }
    }

    /** 后台调 /probe，基于真实音频信息判定路线。 */
    private fun probeAndDecide(assetId: Long, fileToken: String) {
        // Fetches the probe for the current asset and publishes its audio tracks and route
        // decision. It can also move playback to L2.
        viewModelScope.launch {
            // Any failure while fetching, and a null result, ends the coroutine silently. probe
            // then stays null and the route stays unchanged.
            val probe = try {
                val base = pcBase().trimEnd('/')
                // The token is URL-encoded because it travels as a query parameter.
                app.api.fetchProbe("$base/api/mobile/media/$assetId/probe?token=${URLEncoder.encode(fileToken, "UTF-8")}")
            } catch (_: Exception) { null } ?: return@launch

            try {
                // Errors from the decision or from track building are swallowed by the outer
                // catch, so a malformed probe never reaches playback.
                val decision = PlayerEngineAdapter.decide(probe)
                // idx is the position in probe.audio. It is the same number that switchToL2 puts
                // into a "p" id and that selectAudioTrack parses back out to request that stream.
                val tracks = probe.audio.mapIndexed { i, a ->
                    PcAudioTrack(
                        idx = i,
                        label = PlayerEngineAdapter.audioLabel(a, i),
                        codec = a.codec.uppercase(),
                        unsupported = !PlayerEngineAdapter.canDecode(a.codec, isVideo = false),
                    )
                }
                // Stores the probe and decision even when the route stays L0, so the engine panel
                // can show the reason and the codecs L0 cannot decode.
                state.value = state.value.copy(
                    probe = probe,
                    pcAudioTracks = tracks,
                    routeReason = decision.reason,
                    specialAudioCodecs = decision.unsupportedAudioCodecs,
                    probeAudioMissing = decision.noAudioTrack,
                )
                // 保守默认：本地优先。只有本地真打不开（未就绪/出错 或 音频无声）
                // 才自动切到电脑兼容版 L2 保底，否则照常本地原画。
                if (decision.route == "L2" &&
                    (!state.value.ready || state.value.noAudioDetected || state.value.error != null)) {
                    // The probe runs while the player is starting, so whether L2 is chosen depends
                    // on timing. If the player is already ready with audible tracks and no error,
                    // playback stays on L0.
                    switchToL2(decision.defaultAudioTrack)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** 取 PC 服务基址（缓存）。 */
    private suspend fun pcBase(): String {
        // A non-blank cache is returned at once. A blank or missing cache re-reads pairing on
        // every call and returns an empty string when the app is unpaired.
        pcBaseCache?.takeIf { it.isNotBlank() }?.let { return it }
        val pcUrl = app.settings.pairing.first().pcUrl ?: ""
        pcBaseCache = pcUrl
        return pcUrl
    }

    /**
     * 返回实际要播放的 URL：L2 兼容路线下拼出电脑兼容版地址，否则用原始流地址。
     * 没有 source 时返回 null。
     */
    private fun effectiveStreamUrl(): String? {
        // Returns null without a source. On L2, for example, l2StartMs 90500 is passed as a start
        // of 90.5 seconds.
        val s = state.value.source ?: return null
        // L2 兼容路线：按所选音轨与起始秒拼接兼容版地址
        if (state.value.engineRoute == "L2" && s.kind == "pc" && s.fileToken != null) {
            // Uses pcBaseCache instead of pcBase because this function does not suspend. The base
            // is empty if open has not filled the cache.
            return PlayerEngineAdapter.buildCompatUrl(
                pcBaseCache ?: "",
                s.assetId,
                s.fileToken,
                state.value.l2AudioTrack,
                state.value.l2StartMs / 1000.0,
            )
        }
        return s.streamUrl
    }

    /** fileToken 过期时向电脑重新取媒体链接，换上新的 fileToken；失败时保持原样。 */
    private suspend fun ensureFreshToken() {
        // Returns early with no source, with no file token, or when the adapter does not consider
        // the token stale.
        val source = state.value.source ?: return
        val fileToken = source.fileToken ?: return
        if (!PlayerEngineAdapter.tokenStale(fileToken)) return
        try {
            val pairing = app.settings.pairing.first()
            val pc = pairing.pcUrl ?: ""
            val bearer = pairing.deviceToken
            // When the app is unpaired, the stale token is kept and callers build their URLs with
            // it.
            if (pc.isBlank() || bearer.isNullOrBlank()) return
            // The fresh token is read from the returned link's requestUrl. Only fileToken in the
            // source is replaced; streamUrl is left as it was.
            val link = app.api.mediaLink(pc, bearer, source.assetId)
            val t = PlayerEngineAdapter.tokenOf(link.requestUrl)
            if (!t.isNullOrBlank()) {
                state.value = state.value.copy(source = source.copy(fileToken = t))
            }
        } catch (e: Exception) {
            // 刷新失败时沿用旧 token
        }
    }

    /**
     * Replaces the player's media item with url. With startMs null it resumes at the player's
     * current position and keeps the previous play/pause state. With startMs given it starts there
     * and always plays.
     */
    private fun swapMediaItem(url: String, startMs: Long? = null) {
        val p = player ?: return
        // Read before setMediaItem, which resets the player's own position.
        val pos = p.currentPosition.coerceAtLeast(0L)
        val wasPlaying = p.isPlaying
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        // A new MediaItem carries no side-loaded subtitles, so the selected external subtitle is
        // attached again on each swap. That is why callers set selectedTextTrack before swapping.
        val subs = currentSubConfigs()
        if (subs.isNotEmpty()) builder.setSubtitleConfigurations(subs)
        p.setMediaItem(builder.build(), startMs ?: pos)
        p.prepare()
        if (wasPlaying || startMs != null) p.play()
    }

    /** 切到 L2：用 fileToken 拼电脑兼容流地址，从当前位置续播。音轨为 null 时沿用当前 L2 音轨。 */
    fun switchToL2(defaultAudioTrack: Int? = null) {
        // Switches to the compat stream only for PC sources that have a token and are not on L2
        // yet. Otherwise nothing happens.
        val current = state.value
        val src = current.source ?: return
        if (src.kind != "pc" || src.fileToken == null || current.engineRoute == "L2") return
        viewModelScope.launch {
            // The token is embedded in the compat URL, so it is refreshed before the URL is built,
            // and state is read again afterwards.
            ensureFreshToken()
            val refreshed = state.value
            val s = refreshed.source ?: return@launch
            val token = s.fileToken ?: return@launch
            // positionMs is already absolute (the ticker adds l2StartMs on L2), so it is the
            // resume point as it is.
            val curMs = refreshed.positionMs
            // An explicit track from the probe decision wins. Otherwise the last L2 track is used,
            // which starts at 0.
            val track = defaultAudioTrack ?: refreshed.l2AudioTrack
            // The start is passed in seconds: a position of 125400 ms becomes 125.4.
            val url = PlayerEngineAdapter.buildCompatUrl(
                pcBase(), src.assetId, token, track, curMs / 1000.0,
            )
            // Stored before the swap so the ticker adds l2StartMs from the first tick of the new
            // stream. routeReason keeps the probe's reason when there is one.
            state.value = refreshed.copy(
                engineRoute = "L2",
                l2AudioTrack = track,
                l2StartMs = curMs,
                routeReason = refreshed.routeReason ?: "电脑兼容流（音频→AAC 实时转码，画面不转码）",
                buffering = true, error = null,
                selectedAudioTrack = "p$track",
            )
            // The compat URL already starts at curMs, so the new item starts at 0. A non-null
            // startMs also makes it play.
            swapMediaItem(url, startMs = 0L)
        }
    }

    /** 回 L0：切回原直连流，seek 到当前位置。 */
    fun switchBackToL0() {
        // Only acts when the route is L2.
        val current = state.value
        if (current.engineRoute != "L2") return
        // Read the absolute position now (positionMs already includes l2StartMs), before the
        // coroutine resets l2StartMs to 0.
        val curMs = current.positionMs
        viewModelScope.launch {
            ensureFreshToken()
            val source = state.value.source ?: return@launch
            val l0Url = source.streamUrl ?: return@launch
            // Resetting l2StartMs stops the ticker from adding the old compat offset to positions
            // of the direct stream.
            state.value = state.value.copy(
                engineRoute = "L0", selectedAudioTrack = null, l2AudioTrack = 0, l2StartMs = 0L,
            )
            // swapMediaItem alone would start at the compat player's relative position. The
            // following seek moves playback to the absolute position read earlier.
            swapMediaItem(l0Url)
            player?.seekTo(curMs.coerceAtLeast(0L))
        }
    }

    /** 下发 MEDIA_COMPAT_COPY，让电脑生成兼容副本，然后轮询任务状态。 */
    fun requestCompatCopy() {
        // Only PC sources can ask for a compat copy.
        val src = state.value.source ?: return
        if (src.kind != "pc") return
        viewModelScope.launch {
            try {
                val pairing = app.settings.pairing.first()
                val pc = pairing.pcUrl ?: ""
                val bearer = pairing.deviceToken
                // When unpaired, the L3 status is marked failed with a note, and no command is
                // sent.
                if (pc.isBlank() || bearer.isNullOrBlank()) {
                    state.value = state.value.copy(l3Status = "failed", l3Note = "未配对，无法下发电脑指令")
                    return@launch
                }
                // The asset id is sent as a string because the command's extra map holds strings
                // only.
                val resp = app.api.command(pc, bearer, "MEDIA_COMPAT_COPY", mapOf("assetId" to src.assetId.toString()))
                val r = resp.result
                // If the reply has no task id, l3TaskId stays null, the poller exits at once, and
                // the status remains "running".
                state.value = state.value.copy(
                    l3TaskId = r?.taskId, l3Status = "running", l3Note = r?.note,
                )
                // Polling runs in a job of its own, so this coroutine ends right after it starts.
                pollCompatTask()
            } catch (e: Exception) {
                state.value = state.value.copy(l3Status = "failed", l3Note = e.message)
            }
        }
    }

    /**
     * Mirrors the status of the L3 task into state until the task ends, vanishes, or the view
     * model is cleared.
     */
    private fun pollCompatTask() {
        // Only one poller runs at a time. While one is active, later calls return without starting
        // another.
        if (l3Poller?.isActive == true) return
        l3Poller = viewModelScope.launch {
            val taskId = state.value.l3TaskId ?: return@launch
            // The pairing is read once and reused for every poll in this loop.
            val pairingSnapshot = app.settings.pairing.first()
            val base = pairingSnapshot.pcUrl ?: ""
            val token = pairingSnapshot.deviceToken ?: ""
            while (isActive) {
                // Waits 3 s before each query, including the first one.
                delay(3000L)
                try {
                    val tasks = app.api.tasks(base, token)
                    // When the task is no longer in the list, polling stops and the last status
                    // stays as it was.
                    val task = tasks.firstOrNull { it.id == taskId } ?: return@launch
                    // Mirror the task status; stop polling once it reaches a final state.
                    when (task.status) {
                        "done" -> {
                            state.value = state.value.copy(l3Status = "done")
                            // A finished copy shows up as a new version, so the version list is
                            // fetched again.
                            loadVersions()
                            return@launch
                        }
                        "failed", "cancelled" -> {
                            state.value = state.value.copy(l3Status = task.status)
                            return@launch
                        }
                        else -> state.value = state.value.copy(l3Status = task.status)
                    }
                } catch (e: Exception) {
                    // Transient errors: try again on the next poll.
                }
            }
        }
    }

    /**
     * Fetches the list of alternative versions of a PC asset and stores it in state. Any failure
     * leaves the previous list untouched.
     */
    fun loadVersions() {
        val s = state.value.source ?: return
        // Needs a PC source with a token, since the versions endpoint is authorized by that token.
        if (s.kind != "pc" || s.fileToken == null) return
        viewModelScope.launch {
            try {
                ensureFreshToken()
                val tok = state.value.source?.fileToken ?: return@launch
                val base = pcBase()
                // The token may have been refreshed, so it is read from state again rather than
                // from the source captured above.
                val rawUrl = "$base/api/mobile/media/${s.assetId}/versions?token=" + URLEncoder.encode(tok, "UTF-8")
                state.value = state.value.copy(versions = app.api.fetchVersions(rawUrl).versions)
            } catch (e: Exception) {
                // Versions are optional; a failed fetch leaves playback untouched.
            }
        }
    }

    /**
     * Plays a chosen version from the start, with its own URL and token.
     */
    fun playVersion(v: MediaVersion) {
        viewModelScope.launch {
            // requestUrl is a path on the PC service, so it is joined to the base. The token
            // inside it becomes the source's fileToken.
            val wanted = "${pcBase()}${v.requestUrl}"
            val newToken = PlayerEngineAdapter.tokenOf(v.requestUrl)
            // Point the source at the chosen version, clear version-specific
            // state and restart playback from the beginning.
            state.value = state.value.copy(
                source = state.value.source?.copy(
                    assetId = v.id,
                    streamUrl = wanted,
                    fileToken = newToken,
                ),
                audioTracks = emptyList(),
                textTracks = emptyList(),
                selectedTextTrack = null,
                error = null,
                versions = emptyList(),
            )
            // The new item starts at 0 and plays, and the version's subtitle and track lists are
            // rebuilt from scratch.
            swapMediaItem(wanted, startMs = 0L)
        }
    }

    /** 取出电脑地址与设备令牌；未配对时把状态置为失败并返回 null */
    suspend fun pairingOr(failNote: String): Pair<String, String>? {
        // Returns the PC URL and device token as a pair. When either is missing or blank it sets
        // rescueStatus to "failed", puts failNote into error, and returns null.
        val p = app.settings.pairing.first()
        val url = p.pcUrl
        val token = p.deviceToken
        if (url.isNullOrBlank() || token.isNullOrBlank()) {
            state.value = state.value.copy(rescueStatus = "failed", error = failNote)
            return null
        }
        return url to token
    }

    // ---------- 影音急救 ----------

    fun startRescueScan() {
        // Starts a rescue diagnosis on the PC for the current PC asset and hands the returned task
        // to pollRescueScan.
        val mc = state.value.source ?: return
        if (mc.kind != "pc") {
            // Non-PC sources fail at once, without launching a coroutine.
            state.value = state.value.copy(rescueStatus = "failed", rescueNote = "仅电脑源支持影音急救")
            return
        }
        viewModelScope.launch {
            val p = pairingOr("未配对，无法下发电脑指令") ?: return@launch
            // Results of any earlier scan are cleared before the command goes out, so the panel
            // never mixes two scans.
            state.value = state.value.copy(rescueStatus = "scanning", rescueProblems = emptyList(),
                rescueSuggestions = null, rescueApplied = false,
                rescueNote = "电脑正在诊断（探测/采样/响度测量约需几十秒）")
            try {
                val r = app.api.command(p.first, p.second, "MEDIA_RESCUE_SCAN",
                    mapOf("assetId" to mc.assetId.toString()))
                val taskId = r.result?.taskId
                // A reply without a task id means the PC did not accept the scan. Its note, or a
                // default text, is shown.
                if (taskId == null) {
                    state.value = state.value.copy(rescueStatus = "failed",
                        rescueNote = r.result?.note ?: "指令被拒绝")
                } else {
                    // Any earlier poller is cancelled, so only the task of the latest scan updates
                    // state.
                    rescuePoller?.cancel()
                    rescuePoller = viewModelScope.launch { pollRescueScan(this@PlayerViewModel, p, taskId) }
                }
            } catch (e: Exception) {
                state.value = state.value.copy(rescueStatus = "failed", rescueNote = e.message)
            }
        }
    }

    /** 一键应用急救 */
    fun applyRescue() {
        // Does nothing without a source or without rescue suggestions from a finished scan.
        val cur = state.value
        val mc = cur.source ?: return
        val sug = cur.rescueSuggestions ?: return
        // The call passes three arguments, so it resolves to the package-level applyRescue that
        // takes the view model, not to this member with no parameters.
        viewModelScope.launch { applyRescue(this@PlayerViewModel, sug, mc) }
    }

    // ---------- 电脑源 ----------

    /** 向电脑下发指令，并轮询任务状态 */
    fun sendPcJob(type: String, extra: Map<String, String> = emptyMap()) {
        // Sends a command of any type about the current PC asset and follows its task through
        // awaitPcJob.
        val mc = state.value.source ?: return
        if (mc.kind != "pc") return
        viewModelScope.launch {
            val p = pairingOr("未配对，无法下发电脑指令") ?: return@launch
            state.value = state.value.copy(rescueStatus = "working", rescueJobNote = "指令已下发…")
            try {
                val r = app.api.command(p.first, p.second, type,
                    mapOf("assetId" to mc.assetId.toString()) + extra)
                val taskId = r.result?.taskId
                val note = r.result?.note ?: "已下发"
                state.value = state.value.copy(rescueJobNote = note)
                // Without a task id, rescueStatus stays "working" and only the note shows.
                if (taskId == null) return@launch // 无任务：不轮询
                // The previous job poller is cancelled before a new one starts, so only one PC job
                // is watched.
                jobPoller?.cancel()
                jobPoller = viewModelScope.launch { awaitPcJob(this, this@PlayerViewModel, p, taskId) }
            } catch (e: Exception) {
                // The error text goes to the job note here, while the rescue scan puts it in its
                // own note.
                state.value = state.value.copy(rescueStatus = "failed", rescueJobNote = e.message)
            }
        }
    }

    /**
     * Creates the ExoPlayer for the current source, attaches the listener that keeps state in
     * step, and applies saved preferences.
     */
    private fun buildPlayer() {
        // 解码降级：setEnableDecoderFallback(true) → 首选解码器初始化失败时自动改用其他可用解码器。
        // 音频链路挂上 audioOffset 处理器，用于音频延迟调节。
        val application = app as Application
        // The renderers factory receives this view model, through which the audio chain can use
        // audioOffset.
        val renderersFactory = AudioOffsetRenderersFactory(application, this)
            .setEnableDecoderFallback(true)
        val p = ExoPlayer.Builder(application, renderersFactory)
            .build()
        // Assigned before the listener is added, so callbacks and other methods can find the
        // player through the field.
        player = p

        // 用当前 state.source 的流地址 setMediaItem + prepare，否则 player 停在 STATE_IDLE。
        p.setMediaItem(MediaItem.Builder().setUri(Uri.parse(state.value.source?.streamUrl)).build())
        // Prepared before the preferences coroutine below applies speed and audio offset to the
        // player.
        p.prepare()
        // Playback begins as soon as the player reaches the ready state.
        p.playWhenReady = true

        // Listener callbacks turn player events into state updates, and may trigger route changes.
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(ps: Int) {
                val current = state.value
                // The probe reports seconds: 5400.5 becomes 5400500 ms. Without a probe the
                // fallback is 0.
                val durFromProbe = current.probe?.duration?.let { (it * 1000).toLong() } ?: 0L
                state.value = current.copy(
                    ready = ps == Player.STATE_READY,
                    buffering = ps == Player.STATE_BUFFERING,
                    // 播放器报不出时长时以 probe 时长为准
                    durationMs = when (ps) {
                        // The player's duration wins when it is known. Then comes the probe's,
                        // then the duration already in state.
                        Player.STATE_READY -> p.duration.takeIf { it > 0 } ?: durFromProbe.takeIf { it > 0 } ?: current.durationMs
                        else -> current.durationMs
                    },
                )
                // Runs at every transition to READY, including after seeks and rebuffering.
                // startTicker cancels the previous loops, so only one pair ever runs.
                if (ps == Player.STATE_READY) startTicker()
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                // playing reflects actual playback, not playWhenReady.
                state.value = state.value.copy(playing = playing)
            }

            // 收集受支持的音轨/字幕轨；没有任何受支持的音频轨时置 noAudioDetected，引导切 L2。
            override fun onTracksChanged(tracks: Tracks) {
                // Rebuilds the lists of audio and text tracks from the player's current track
                // groups.
                val audio = mutableListOf<TrackInfo>()
                val text = mutableListOf<TrackInfo>()
                var hasAnyAudio = false
                // Ids combine group and track index, for example "a1-0". Labels fall back to a
                // number based on the list position at the time.
                tracks.groups.forEachIndexed { gi, g ->
                    for (ti in 0 until g.length) {
                        // Unsupported tracks are skipped, so hasAnyAudio only reports audio the
                        // device can decode.
                        if (!g.isTrackSupported(ti)) continue
                        val f = g.getTrackFormat(ti)
                        when (g.type) {
                            C.TRACK_TYPE_AUDIO -> {
                                hasAnyAudio = true
                                audio.add(TrackInfo("a$gi-$ti", f.label ?: f.language ?: "音轨 ${audio.size + 1}", "audio", g, ti))
                            }
                            C.TRACK_TYPE_TEXT -> text.add(TrackInfo("t$gi-$ti", f.label ?: f.language ?: "字幕 ${text.size + 1}", "text", g, ti))
                        }
                    }
                }
                // On L2 the audio list and silence flag are kept as they are; text tracks are
                // always replaced.
                val s = state.value
                state.value = s.copy(
                    // L2 路由不信播放器报的轨道：保留 L2 已设好的音轨列表和无音轨标志。
                    audioTracks = if (s.engineRoute == "L2") s.audioTracks else audio,
                    textTracks = text,
                    noAudioDetected = if (s.engineRoute == "L2") s.noAudioDetected else (!hasAnyAudio),
                )
            }

            // Handles playback errors: one automatic fallback to L2, a specific hint for a failing
            // compat stream, or a general message.
            override fun onPlayerError(error: PlaybackException) {
                val s = state.value
                // These four codes count as decoder trouble that the compat stream may avoid.
                val decodeFail = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> true
                    else -> false
                }
                val badHttpStatus = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS

                // 非 L2 下解码失败：自动降级 L2（每会话一次）。
                if (s.engineRoute != "L2" && decodeFail && !s.autoFallbackDone) {
                    // The flag is set before switchToL2, which then reads the updated state.
                    state.value = s.copy(autoFallbackDone = true)
                    switchToL2()
                    return
                }
                // L2 兼容流返回 HTTP 错误状态 → 提示让电脑生成兼容副本
                if (s.engineRoute == "L2" && badHttpStatus) {
                    state.value = s.copy(
                        buffering = false,
                        error = "电脑兼容流不可用（文件可能损坏或编码异常）→ 请在「播放引擎」面板让电脑生成兼容副本",
                    )
                    return
                }
                // Connection failures and timeouts also set pcOffline. The state is written again
                // so the next copy keeps that flag.
                val hint = if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                ) {
                    // 连不上电脑：标记电脑不可达
                    state.value = state.value.copy(pcOffline = true)
                    "无法连接到电脑"
                } else {
                    "播放失败：" + error.errorCodeName.substringAfterLast('.')
                }
                // Clearing buffering hides the spinner once playback has stopped with an error.
                state.value = state.value.copy(buffering = false, error = hint)
            }
        })

        // 加载持久化的播放偏好
        viewModelScope.launch {
            // Saved speed, subtitle offset and audio offset are applied through the setters, which
            // also update state and save the preferences again.
            val (speed, subMs, audioMs) = app.settings.playerPrefs.first()
            setSpeed(speed)
            setSubOffset(subMs)
            // The stored audio offset is a Long, and setAudioOffset takes an Int.
            setAudioOffset(audioMs.toInt())
        }
    }

    // ── 基础控制 ────────────────────────────────────────────────────────

    fun togglePlayPause() {
        // Does nothing before the player exists.
        player?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    /**
     * Seeks to an absolute position in ms. On L2 the compat stream is rebuilt instead.
     */
    fun seekTo(ms: Long) {
        // L2 走重建兼容流 URL 的 seek
        state.value.takeIf { it.engineRoute == "L2" }?.let {
            l2Seek(ms)
            return
        }
        val p = player ?: return
        // Clamps to the duration when it is known. Otherwise only negative targets are raised to
        // 0.
        val clamped = ms.coerceIn(0, if (state.value.durationMs > 0) state.value.durationMs else Long.MAX_VALUE)
        p.seekTo(clamped)
    }

    /**
     * positionMs is absolute on both routes. From 60000, a delta of -10000 targets 50000.
     */
    fun seekBy(deltaMs: Long) = seekTo(state.value.positionMs + deltaMs)

    /**
     * L2（兼容流）的 seek：先刷新文件令牌，再按目标位置重建兼容流 URL，
     * 记下起播位置后替换媒体项并从 0 开始播放。
     */
    private fun l2Seek(targetMs: Long) {
        // Starts a new compat stream at the target, because the compat stream is opened from a
        // start second given in its URL.
        val s = state.value
        val src = s.source ?: return
        // The probe's duration in seconds is the fallback when the player has not reported one.
        val dur = if (s.durationMs > 0) s.durationMs else (s.probe?.duration?.let { (it * 1000).toLong() } ?: 0L)
        // Keeps the start at least one second before the end. With a 600000 ms duration the latest
        // start is 599000.
        val clamped = targetMs.coerceIn(0, if (dur > 0) dur - 1_000 else Long.MAX_VALUE)
        viewModelScope.launch {
            ensureFreshToken() // 重建 URL 前刷新令牌
            val refreshed = state.value
            val token = refreshed.source?.fileToken ?: return@launch // 拿不到令牌就不重建 URL
            val base = pcBase()
            val url = PlayerEngineAdapter.buildCompatUrl(base, src.assetId, token, refreshed.l2AudioTrack, clamped / 1000.0)
            // Recording the start lets the ticker add it, so positionMs stays absolute while the
            // new stream counts from 0.
            state.value = refreshed.copy(l2StartMs = clamped)
            swapMediaItem(url, startMs = 0L)
        }
    }

    // ── 速度 / 音量增益 ────────────────────────────────────────────────

    fun setSpeed(speed: Float) {
        // State and preferences are updated even when there is no player yet.
        player?.setPlaybackSpeed(speed)
        state.value = state.value.copy(speed = speed)
        persistPrefs()
    }

    /**
     * 音量增益（超级音量）。系数由调用方换算好传入 v，这里只做 0..2 的 clamp。
     */
    fun setVolumeBoost(v: Float) {
        // The player gets the value clamped to 0..2, while state keeps the value as given. An
        // input of 2.5 plays at 2.0 but is stored as 2.5.
        player?.volume = v.coerceIn(0f, 2f)
        state.value = state.value.copy(volumeBoost = v)
    }

    // ── 音频延迟（正负毫秒）────────────────────────────────────────────

    fun setAudioOffset(offsetMs: Int) {
        // The processor gets at most ±2000 ms, while state keeps the raw value, and persistPrefs
        // saves the raw value too. An input of 3000 applies 2000 and stores 3000.
        audioOffset.offsetMs = offsetMs.coerceIn(-2000, 2000)
        state.value = state.value.copy(audioOffsetMs = offsetMs)
        // 就绪时 seek 到当前位置，刷新音频处理器，让新的延迟立即生效
        player?.let { p ->
            if (p.playbackState == Player.STATE_READY) p.seekTo(p.currentPosition)
        }
        persistPrefs()
    }

    // ── 解码 / 引擎 ─────────────────────────────────────────────────────────────

    /** 切换音频轨道；L2 路线下 p 前缀的 id 切换服务端音轨（从 l2StartMs 续播）。 */
    fun selectAudioTrack(id: String?) {
        // Does nothing without a player or with a null id.
        val ex = player ?: return
        if (id == null) return
        val s = state.value
        // On L2, "p<n>" ids pick a PC audio stream. The compat stream is rebuilt from l2StartMs,
        // not from the current position.
        if (s.engineRoute == "L2" && id.startsWith("p")) {
            val n = id.removePrefix("p").toIntOrNull() ?: return
            // A malformed number or the track already in use leaves everything unchanged.
            if (n == s.l2AudioTrack) return
            viewModelScope.launch {
                ensureFreshToken()
                val st = state.value
                val src = st.source ?: return@launch
                val tok = src.fileToken ?: return@launch
                val base = pcBase()
                val pos = st.l2StartMs
                val url = PlayerEngineAdapter.buildCompatUrl(base, src.assetId, tok, n, pos / 1000.0)
                state.value = st.copy(selectedAudioTrack = id, l2AudioTrack = n)
                swapMediaItem(url, 0L)
            }
            return
        }
        // On L0 the id must match an entry in audioTracks, for example "a1-0". An unknown id does
        // nothing.
        val info = s.audioTracks.firstOrNull { it.id == id } ?: return
        // The override targets the track's group and replaces any earlier override for the audio
        // track type.
        ex.trackSelectionParameters = ex.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(info.group.mediaTrackGroup, info.trackIndex))
            .build()
        state.value = s.copy(selectedAudioTrack = id)
    }

    // ── 外挂字幕（ASS/SRT/SSA/VTT）────────────────────────────────────────

    /** 异步拉取该视频在 PC 端的外挂字幕清单。 */
    private fun loadExternalSubtitles(pcUrl: String, assetId: Long, tok: String) {
        // The fully qualified name calls the package-level function with the same name, not this
        // private member, which would otherwise call itself.
        viewModelScope.launch {
            vip.yandao.shuziguajia.ui.player.loadExternalSubtitles(this@PlayerViewModel, pcUrl, assetId, tok)
        }
    }

    /** 把当前选中的外挂字幕挂到 MediaItem（格式决定 subtitle MIME）。 */
    private fun currentSubConfigs(): List<MediaItem.SubtitleConfiguration> {
        // Builds the subtitle configuration for the selected external track, or an empty list when
        // an embedded track or none is selected.
        val s = state.value
        val sel = s.selectedTextTrack ?: return emptyList()
        if (!sel.startsWith("ext-")) return emptyList()
        val idx = sel.removePrefix("ext-").toIntOrNull() ?: return emptyList()
        // Finds the cached raw file by asset and index, whatever its extension. For asset 42 and
        // "ext-2" that is a file starting with "raw-42-2.".
        val file = File(app.cacheDir, "subs").listFiles()?.firstOrNull { it.name.startsWith("raw-${s.source?.assetId ?: 0L}-$idx.") } ?: return emptyList()
        // The attached file carries the current subtitle offset and drift, so timing changes reach
        // the player only through this rewritten copy.
        val shifted = applySubTiming(file, s.subOffsetMs, s.subDrift)
        // The MIME type follows the extension; anything other than ass, ssa or vtt is treated as
        // SubRip.
        val mime = when (shifted.extension.lowercase()) {
            "ass", "ssa" -> MimeTypes.TEXT_SSA
            "vtt" -> MimeTypes.TEXT_VTT
            else -> MimeTypes.APPLICATION_SUBRIP
        }
        return listOf(
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(shifted))
                .setMimeType(mime).setLanguage("zh").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build(),
        )
    }

    /** 下载并选中外挂字幕；若漂移校正属于其他字幕文件则将其重置。 */
    fun selectExternalSub(index: Int) {
        // Downloads external subtitle index into the cache, applies timing to it, selects it, and
        // reloads the media so the player picks it up.
        val s = state.value
        val item = s.externalSubs.getOrNull(index) ?: return
        viewModelScope.launch {
            try {
                val dir = File(app.cacheDir, "subs").apply { mkdirs() }
                // The extension comes from the listed name, and "srt" is used when the name has no
                // dot. "Movie.ZH.ASS" gives "ass".
                val ext = item.name.substringAfterLast('.', "srt").lowercase()
                // 缓存文件名：raw-<assetId>-<序号>.<原生扩展>
                val raw = File(dir, "raw-${s.source?.assetId ?: 0L}-$index.$ext")
                val ok = app.api.downloadToFile("", item.url, raw)
                // A failed download leaves the selection and playback unchanged.
                if (!ok) return@launch
                // 未选中该字幕且校正记录来自其他文件时重置漂移校正
                val drift = if (s.selectedTextTrack == "ext-$index" || s.subDrift?.subName == item.name) s.subDrift else null
                // drift is either the same object or null, so the identity check is true only when
                // the drift was dropped.
                if (drift !== s.subDrift) {
                    state.value = state.value.copy(
                        subDrift = drift,
                        subDriftNote = if (drift == null && s.subDrift != null) "已切换字幕文件，原漂移校正已重置" else null,
                    )
                }
                // 应用字幕时间轴校正
                val shifted = applySubTiming(raw, state.value.subOffsetMs, state.value.subDrift)
                val mime = when (shifted.extension.lowercase()) {
                    "ass", "ssa" -> MimeTypes.TEXT_SSA
                    "vtt" -> MimeTypes.TEXT_VTT
                    else -> MimeTypes.APPLICATION_SUBRIP
                }
                val sub = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(shifted))
                    .setMimeType(mime).setLanguage("zh").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
                // Set before the swap, because swapMediaItem attaches subtitles from
                // currentSubConfigs, which reads this selection.
                state.value = state.value.copy(selectedTextTrack = "ext-$index")
                val url = effectiveStreamUrl() ?: return@launch
                // Keeps the current position and play state while the subtitle is attached.
                swapMediaItem(url)
                val ex = player ?: return@launch
                // Text tracks are enabled again in case subtitles were switched off earlier
                // through selectTextTrack(null).
                ex.trackSelectionParameters = ex.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
            } catch (e: Exception) {
                state.value = state.value.copy(error = "字幕加载失败：${e.message}")
            }
        }
    }

    /** 切换文本轨道（内嵌字幕；"关闭"= 禁用文本轨道）。外挂字幕走 selectExternalSub。 */
    fun selectTextTrack(id: String?) {
        // Does nothing before the player exists.
        val ex = player ?: return
        val s = state.value

        // A null id turns subtitles off by disabling the whole text track type.
        if (id == null) {
            ex.trackSelectionParameters = ex.trackSelectionParameters
                .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            state.value = s.copy(selectedTextTrack = null); return
        }

        if (id.startsWith("ext-")) {
            // 外挂字幕
            val idx = id.removePrefix("ext-").toIntOrNull() ?: 0
            selectExternalSub(idx)
        } else {
            // 内嵌字幕（ExoPlayer 原生轨道）
            val info = s.textTracks.firstOrNull { it.id == id } ?: return
            ex.trackSelectionParameters = ex.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(info.group.mediaTrackGroup, info.trackIndex))
                .build()
            state.value = s.copy(selectedTextTrack = id)
        }
    }

    /** 调整字幕时间轴（限 ±30s）；选中外挂字幕时重新下载并应用。 */
    fun setSubOffset(offsetMs: Long) {
        // Clamps to ±30 s: 45000 becomes 30000, and the clamped value is what gets saved.
        val s = state.value.copy(subOffsetMs = offsetMs.coerceIn(-30_000L, 30_000L))
        state.value = s
        persistPrefs()
        // 若是外挂字幕则重新下载应用
        if (s.selectedTextTrack?.startsWith("ext-") == true) {
            val idx = s.selectedTextTrack.removePrefix("ext-").toIntOrNull() ?: 0
            selectExternalSub(idx)   // 下字幕时会读 subOffsetMs（已在 s 里）
        }
    }

    /**
     * Writes a retimed copy of a subtitle file, or returns src when there is nothing to apply or
     * the extension is not one of four text formats.
     */
    private fun applySubTiming(src: File, offsetMs: Long, drift: SubDrift?): File {
        if (offsetMs == 0L && drift == null) return src
        val ext = src.extension.lowercase()
        if (ext !in listOf("srt", "vtt", "ass", "ssa")) return src
        val offMs = offsetMs.toDouble()
        // scale*t + offsetSec → ms, then add
        // global offset; both compose into one map sec → sec.
        val map: (Double) -> Double = { t ->
            val tAdjMs = ((drift?.scale ?: 1.0) * t + (drift?.offsetSec ?: 0.0)) * 1000.0 + offMs
            tAdjMs.coerceAtLeast(0.0) / 1000.0
        }
        // The whole file is read as UTF-8 text.
        val text = src.readText(Charsets.UTF_8)
        val out = if (ext == "srt" || ext == "vtt") {
            // Matches HH:MM:SS then "," or "." then mmm. The separator is written back unchanged,
            // so the SRT and VTT styles are kept.
            Regex("(\\d{2}):(\\d{2}):(\\d{2})([,.])(\\d{3})").replace(text) { m ->
                val sec = hmsToSec(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[5])
                fmtHmsTs(map(sec), m.groupValues[4])
            }
        } else {
            // ASS times have a free-width hour and centiseconds, for example 1:02:03.45.
            Regex("(\\d+):(\\d{2}):(\\d{2})[.](\\d{2})").replace(text) { m ->
                val sec = m.groupValues[1].toDouble() * 3600 +
                    m.groupValues[2].toDouble() * 60 + m.groupValues[3].toDouble() + m.groupValues[4].toDouble() / 100.0
                fmtAssTs(map(sec))
            }
        }
        // The prefix tells a drift-corrected copy from an offset-only copy. Neither starts with
        // "raw-", so lookups of raw files never pick them up.
        val tag = if (drift != null) "fix" else "off"
        // Written next to the source, and replaced on every call. "raw-42-2.srt" becomes
        // "fix-raw-42-2.srt" or "off-raw-42-2.srt".
        val dst = File(src.parentFile, tag + "-" + src.nameWithoutExtension + "." + src.extension)
        dst.writeText(out, Charsets.UTF_8)
        return dst
    }

    /**
     * "01", "02", "03", "450" gives 3723.45 seconds.
     */
    private fun hmsToSec(h: String, m: String, s: String, ms: String): Double =
        h.toInt() * 3600.0 + m.toInt() * 60.0 + s.toInt() + ms.toInt() / 1000.0

    /**
     * Rounds to whole ms and never goes below zero. 3723.45 with "," gives "01:02:03,450".
     */
    private fun fmtHmsTs(sec: Double, sep: String): String {
        val t = Math.round(sec * 1000).coerceAtLeast(0)
        return "%02d:%02d:%02d%s%03d".format(Locale.US, t / 3600000, (t % 3600000) / 60000, (t % 60000) / 1000, sep, t % 1000)
    }

    private fun fmtAssTs(sec: Double): String {
        // ASS timestamps: H:MM:SS.cs (centiseconds).
        val cs = Math.round(sec * 100).coerceAtLeast(0)
        // 3723.45 s is 372345 cs, which formats as "1:02:03.45".
        return "%d:%02d:%02d.%02d".format(Locale.US, cs / 360000, (cs % 360000) / 6000, (cs % 6000) / 100, cs % 100)
    }

    /**
     * Reads cues with start, end and plain text from a raw subtitle file. Any read or parse
     * exception gives an empty list, which callers report as a parse failure.
     */
    private fun parseSubCues(f: File): List<SubCue> {
        return try {
            val content = f.readText(Charsets.UTF_8)
            when (f.extension.lowercase()) {
                "ass", "ssa" -> content.lineSequence()
                    .filter { it.startsWith("Dialogue:") }
                    .mapNotNull { line ->
                        val parts = line.substringAfter(':').split(',')
                        // Dialogue lines with fewer than ten fields are skipped.
                        if (parts.size < 10) return@mapNotNull null
                        val start = assT(parts[1]); val end = assT(parts[2])
                        val text = parts.drop(9).joinToString(",")
                            .replace(Regex("\\{[^}]*}"), "").replace(Regex("\\\\[Nn]"), " ").trim()
                        SubCue(start, end, text)
                    }.toList()
                else -> {
                    // Each "start --> end" timing line begins a cue. Its text runs up to the next
                    // timing line, or to the end of the file.
                    val matches = Regex("(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{3})")
                        .findAll(content).toList()
                    matches.mapIndexed { i, m ->
                        val start = hmsToSec(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4])
                        val end = hmsToSec(m.groupValues[5], m.groupValues[6], m.groupValues[7], m.groupValues[8])
                        val tail = content.substring(m.range.last + 1,
                            if (i + 1 < matches.size) matches[i + 1].range.first else content.length)
                        // Drop trailing blank lines and the next cue's number, then join the remaining lines.
                        val lines = tail.lines()
                        // Trailing blank lines and the next cue's number are dropped.
                        // "\nHello\nWorld\n\n2\n" yields "Hello / World".
                        val block = lines.dropLastWhile { it.isBlank() || Regex("\\d+").matches(it.trim()) }
                            .filter { it.isNotBlank() }
                            .joinToString(" / ").trim()
                        SubCue(start, end, block)
                    }
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Parses an ASS time with centiseconds, so "0:01:02.50" is 62.5. An unparseable field counts
     * as 0.0.
     */
    private fun assT(s: String): Double {
        val m = Regex("(\\d+):(\\d{1,2}):(\\d{2})[.](\\d{2})").find(s.trim()) ?: return 0.0
        return m.groupValues[1].toInt() * 3600.0 + m.groupValues[2].toInt() * 60.0 +
            m.groupValues[3].toInt() + m.groupValues[4].toInt() / 100.0
    }

    // Resolve the on-disk raw subtitle file for the currently-selected external track (rawIndex).
    // Returns null when no external track is selected or its file is missing.
    private fun currentRawSubFile(): File? {
        val value = state.value
        val track = value.selectedTextTrack ?: return null
        if (!track.startsWith("ext-")) return null
        val rawIndex = track.removePrefix("ext-").toIntOrNull() ?: return null
        // Find the raw- file by rawIndex, whatever its extension.
        return File(app.cacheDir, "subs").listFiles()
            ?.firstOrNull { it.name.startsWith("raw-${value.source?.assetId ?: 0L}-${rawIndex}.") }
    }

    // Snapshot the subtitle at the current play position as anchor A or B.
    // Finds the cue whose time span contains the current time, or the nearest one.
    fun captureSubAnchor(which: String) {
        // Errors go to subDriftError and clear the success note, so the panel shows only the
        // error.
        val s = state.value
        val rawSub = currentRawSubFile() ?: run {
            state.value = s.copy(subDriftNote = null, subDriftError = "漂移校正仅支持外挂字幕：请先在上方选择外挂字幕轨")
            return
        }
        val cues = parseSubCues(rawSub)
        if (cues.isEmpty()) {
            state.value = s.copy(subDriftNote = null, subDriftError = "字幕解析失败，无法定位条目")
            return
        }
        // 当前画面时间要还原回“原始（未校正）字幕时间轴”才能与 cue.startSec 同系比较。
        // 校正变换为 t_sub = (u - subOffsetMs/1000 - subDrift.offsetSec) / subDrift.scale，
        // 先用全局延迟再用漂移。再找包含它的 cue；找不到则取最近者。
        val actualSec = s.positionMs / 1000.0
        val actualCorrected = actualSec - s.subOffsetMs / 1000.0
        val correctedAfterDrift = actualCorrected - (s.subDrift?.offsetSec ?: 0.0)
        // Example: position 100 s, offset +500 ms, drift offset 2 s and scale 1.01 give (100 - 0.5
        // - 2) / 1.01 ≈ 96.53 s on the raw subtitle timeline.
        val underlyingSec = correctedAfterDrift / (s.subDrift?.scale ?: 1.0)
        // Each cue span is widened by 0.2 s on both sides. Where cues overlap, the first one in
        // file order wins.
        var bestIdx = cues.indexOfFirst { underlyingSec >= it.startSec - 0.2 && underlyingSec <= it.endSec + 0.2 }
        if (bestIdx < 0) {
            // No cue spans now: pick the one whose start or end is nearest.
            bestIdx = cues.indices.minByOrNull { i ->
                val c = cues[i]; min(abs(c.startSec - underlyingSec), abs(c.endSec - underlyingSec))
            } ?: return
        }
        // The anchor pairs the cue's raw start time with the playback time at which it was
        // captured.
        setSubAnchor(which, bestIdx, cues, actualSec)
    }

    // Move an existing anchor to a neighbouring cue, keeping its actual time.
    fun nudgeSubAnchor(which: String, delta: Int) {
        // Needs an existing anchor and a readable external subtitle; otherwise nothing happens.
        val s = state.value
        val rawSub = currentRawSubFile() ?: return
        val cues = parseSubCues(rawSub)
        if (cues.isEmpty()) return
        val cur = (if (which == "A") s.subAnchorA else s.subAnchorB) ?: return
        val startIdx = cur.cueIndex + delta
        // The index stays within the cue list. With 300 cues, index 299 and delta +1 stays at 299.
        val newIdx = startIdx.coerceIn(0, cues.size - 1)
        // Only the subtitle side moves; the captured playback time is kept.
        setSubAnchor(which, newIdx, cues, cur.actualSec)
    }

    /**
     * Any value of which other than "A" writes anchor B. The cue text is cut to 60 characters.
     */
    private fun setSubAnchor(which: String, cueIdx: Int, cues: List<SubCue>, actualSec: Double) {
        val cue = cues.getOrNull(cueIdx) ?: return
        val cur = state.value
        val a = SubAnchor(subSec = cue.startSec, actualSec = actualSec,
            cueIndex = cueIdx, text = cue.text.take(60))
        state.value = when (which) {
            "A" -> cur.copy(subAnchorA = a)
            else -> cur.copy(subAnchorB = a)
        }
    }

    // Compute the drift from the two anchors and re-process the current external track.
    fun applySubDrift(aSub: Double?, aAct: Double?, bSub: Double?, bAct: Double?) {
        // Fits actual = scale * subtitle + offset through two points given by the caller, stores
        // the drift, saves it and reapplies the external subtitle.
        val s = state.value
        val rawSub = currentRawSubFile() ?: run {
            state.value = s.copy(subDriftNote = null, subDriftError = "漂移校正仅支持外挂字幕：请先在上方选择外挂字幕轨")
            return
        }
        // Each value must be a finite number of seconds between 0 and two days; otherwise it
        // becomes null.
        val as_ = applySubDriftNum(aSub); val aa = applySubDriftNum(aAct)
        val bs = applySubDriftNum(bSub); val ba = applySubDriftNum(bAct)
        if (as_ == null || aa == null || bs == null || ba == null) {
            applySubDriftFail(this, "锚点数值无效（应为 0 ~ 172800 秒，可输小数）"); return
        }
        // Anchors closer than 1 s of subtitle time would make the scale unreliable.
        if (abs(bs - as_) < 1.0) {
            applySubDriftFail(this, "两个锚点的字幕时间间隔需 ≥ 1 秒（开头校一次、靠后再校一次）"); return
        }
        // Example: A at subtitle 10 s and actual 12 s, B at 1010 s and 1013 s. The scale is 1001 /
        // 1000 = 1.001.
        val scale = (ba - aa) / (bs - as_)
        // 只拦下明显病态值（无穷/零/负/离谱），不用精度阈值：
        // 「8 ppm」是真实微漂移；精度已靠锚点间隔≥1，阈值再卡断了小漂移。
        if (!scale.isFinite() || scale <= 0.5 || scale >= 2.0) {
            applySubDriftFail(this, "漂移比例异常（×${"%.4f".format(Locale.US, scale)}），正常字幕应在 0.5 ~ 2.0；请核对两个锚点对准的台词")
            return
        }
        // Offset makes A exact: 12 - 1.001 * 10 = 1.99 s. B then maps to 1.001 * 1010 + 1.99 =
        // 1013.
        val offsetSec = aa - scale * as_
        // subName is the raw cache file name. The anchors stored are the ones in state, not the
        // numbers passed in.
        val drift = SubDrift(scale, offsetSec, rawSub.name, s.subAnchorA, s.subAnchorB)
        state.value = state.value.copy(
            subDrift = drift,
            subDriftNote = "已校正：缩放 ×${"%.6f".format(Locale.US, scale)}（${"%+d".format(Locale.US, drift.ppm)} ppm），整体偏移 ${if (drift.offsetMs >= 0) "+" else ""}${drift.offsetMs}ms",
            subDriftError = null,
        )
        // Saved under the current media key, so open restores it the next time this media is
        // opened.
        persistSubDrift()
        // Re-select the current external subtitle so the new timing is applied.
        val track = s.selectedTextTrack?.takeIf { it.startsWith("ext-") }
        // Reselecting rewrites the cached file with the new drift and swaps the media item to load
        // it.
        track?.removePrefix("ext-")?.toIntOrNull()?.let { selectExternalSub(it) }
    }

    companion object {
        // ── 字幕校准辅助 ────────────────────

        /**
         * 浮点 → 非负 seconds。NaN/Inf/负/超 2 天 → null。
         */
        private fun applySubDriftNum(d: Double?): Double? {
            // 172800 seconds is two days. NaN, infinities, negatives and larger values give null.
            if (d == null || !d.isFinite() || d < 0.0 || d > 172800.0) return null
            return d
        }

        /** 应用失败的副作用：写原因（已生效的校正保持不变）。 */
        private fun applySubDriftFail(vm: PlayerViewModel, reason: String) {
            // Only the error is set; any drift already applied stays in effect.
            vm.state.value = vm.state.value.copy(subDriftError = reason)
        }
    }

    // ── 外挂字幕校准 ──────────

    /**
     * 清除当前媒体的字幕漂移记录，并重新选择当前外挂字幕。
     */
    fun clearSubDrift() {
        // 清空漂移状态
        state.value = state.value.copy(
            subDrift = null,
            subDriftError = null,
        )
        // The stored drift is removed asynchronously under the current media key. Anchors and
        // subDriftNote remain in state.
        viewModelScope.launch { app.settings.clearSubDrift(getMediaKey()) }
        // 当前若为外挂字幕（ext-N），重新选择它
        state.value.selectedTextTrack?.let { t ->
            if (t.startsWith("ext-")) t.removePrefix("ext-").toIntOrNull()?.let(::selectExternalSub)
        }
    }

    /**
     * Nothing is saved without a drift. A missing subName is stored as an empty string.
     */
    private fun persistSubDrift() {
        val d = state.value.subDrift ?: return
        viewModelScope.launch {
            app.settings.saveSubDrift(
                getMediaKey(),
                d.scale,
                d.offsetSec,
                d.subName ?: ""
            )
        }
    }

    // ── 续播提示 ──────────────────────────────────────────────

    fun resumeFromPrompt() {
        // seekTo handles both routes, so the saved absolute position also works on L2. The prompt
        // is cleared after the seek.
        state.value.resumePromptMs?.let { ms ->
            seekTo(ms)
            state.value = state.value.copy(resumePromptMs = null)
        }
    }

    /**
     * Clears the prompt and keeps the current position.
     */
    fun dismissResume() {
        state.value = state.value.copy(resumePromptMs = null)
    }

    // ── 进度 ticker + 定期保存 ──────────────────────────────────────────────

    private fun startTicker() {
        // The previous loops are cancelled first, so repeated READY events never stack tickers.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            while (isActive) {
                // The loop ends once the player is gone.
                val p = player ?: break
                val current = state.value
                // On L2 the player counts from the compat stream's start, so l2StartMs is added.
                // Example: 600000 + 15000 = 615000.
                val offsetMs = if (current.engineRoute == "L2") current.l2StartMs else 0L
                val totalMs = current.probe?.let { (it.duration * 1000).toLong() } ?: 0L
                state.value = current.copy(
                    positionMs = offsetMs + p.currentPosition.coerceAtLeast(0L),
                    durationMs = if (p.duration > 0L) p.duration else if (totalMs > 0L) totalMs else current.durationMs,
                    bufferedMs = offsetMs + p.bufferedPosition.coerceAtLeast(0L),
                )
                delay(500L)
            }
        }
        progressJob?.cancel()
        // Saves progress every 5 s while the player exists.
        progressJob = viewModelScope.launch {
            while (isActive) {
                delay(5000L)
                val p = player ?: return@launch
                val s = state.value
                val dur = if (p.duration > 0L) p.duration
                          else s.probe?.let { (it.duration * 1000).toLong() } ?: 0L
                // Saves the absolute positionMs, and skips saving until some duration is known.
                if (dur > 0L) app.settings.saveProgress(getMediaKey(), s.positionMs, dur)
            }
        }
    }

    /**
     * 保存播放偏好：倍速、字幕偏移、音频偏移。
     */
    private fun persistPrefs() {
        // The snapshot is taken before launching, so the saved values are the ones current at this
        // call.
        val s = state.value
        viewModelScope.launch {
            // The audio offset is saved unclamped and widened to Long.
            app.settings.savePlayerPrefs(s.speed, s.subOffsetMs, s.audioOffsetMs.toLong())
        }
    }

    /**
     * Clears the error and loads the media again. On L2 the compat URL already begins at
     * l2StartMs, so it starts at 0; on L0 the player's position is kept.
     */
    fun clearError() {
        state.value = state.value.copy(error = null)
        // 清错误后重新装配媒体；L2 从转码流起点重建
        val url = effectiveStreamUrl() ?: return
        if (state.value.engineRoute == "L2") {
            swapMediaItem(url, 0L)
        } else {
            swapMediaItem(url)
        }
    }

    /**
     * Records a history entry with title, URL, kind and position. Positions under 10 s or an
     * unknown duration are skipped.
     */
    private suspend fun saveWatchHistory(positionMs: Long, durationMs: Long) {
        val src = state.value.source ?: return
        if (durationMs <= 0L || positionMs < 10_000L) return
        app.settings.addWatchHistory(
            WatchHistoryEntry(
                key = getMediaKey(),
                title = src.title,
                uri = src.streamUrl,
                kind = src.kind,
                positionMs = positionMs,
                durationMs = durationMs,
                savedAt = System.currentTimeMillis()
            )
        )
    }

    // ── 播放页调用的入口（各自落到上面已有的成员）──────────────────────

    /** 选播放引擎：L2 电脑兼容流，L0 回直连，L3 让电脑生成兼容副本。 */
    fun switchEngine(route: String) {
        // Any route other than "L2" or "L3" returns to L0.
        when (route) {
            "L2" -> switchToL2()
            "L3" -> requestCompatCopy()
            else -> switchBackToL0()
        }
    }

    /**
     * Same as choosing "off" in the subtitle list.
     */
    fun disableSubtitles() = selectTextTrack(null)

    /** 重新向电脑查找本片的外挂字幕。 */
    fun searchExternalSubs() {
        // Only PC sources with a token can list external subtitles. The token is refreshed first,
        // and the base comes from pcBase.
        val src = state.value.source ?: return
        if (src.kind != "pc" || src.fileToken == null) return
        viewModelScope.launch {
            ensureFreshToken()
            val tok = state.value.source?.fileToken ?: return@launch
            vip.yandao.shuziguajia.ui.player.loadExternalSubtitles(this@PlayerViewModel, pcBase(), src.assetId, tok)
        }
    }

    /**
     * Entry point for the screen, the same as startRescueScan.
     */
    fun runRescue() = startRescueScan()

    /** 重新让电脑探测本片音频（/probe），刷新音轨与路线判定。 */
    fun recheckAudio() {
        // Refreshes the token before probing, since the probe URL carries it. probeAndDecide may
        // then switch to L2 under the same conditions as at open.
        val src = state.value.source ?: return
        if (src.kind != "pc") return
        viewModelScope.launch {
            ensureFreshToken()
            state.value.source?.fileToken?.let { probeAndDecide(src.assetId, it) }
        }
    }

    /**
     * Entry point for the screen, the same as selectTextTrack.
     */
    fun selectSubtitle(id: String?) = selectTextTrack(id)

    /**
     * An external subtitle offered by the PC. name gives the cached file's extension and is
     * compared with the drift's subName; url is what gets downloaded.
     */
    data class SubtitleItem(
        val name: String,
        val url: String,
        val localFile: File? = null,
    )

    /** Media source to play. */
    data class MediaSource(
        val kind: String,
        val assetId: Long,
        val title: String,
        val streamUrl: String,
        val fileToken: String? = null,
    )

    /** Saves the playback position and watch history, then stops all jobs and releases the player. */
    override fun onCleared() {
        // Progress and history are saved only when a player existed and a duration is known.
        val p = player
        if (p != null && state.value.durationMs > 0) {
            // Key, position and duration are captured before the player is released and the jobs
            // are cancelled.
            val key = getMediaKey()
            val pos = state.value.positionMs
            val dur = state.value.durationMs
            // Written on a scope of their own, which outlives the cleared viewModelScope. Blocking
            // the main thread here would hang if an edit of this view model's own were still waiting
            // for the main thread to run its transform.
            CoroutineScope(Dispatchers.IO).launch {
                // Progress is written before history, inside one coroutine.
                app.settings.saveProgress(key, pos, dur)
                saveWatchHistory(pos, dur)
            }
        }
        // Every polling and ticking job is cancelled, so none runs on after the player is
        // released.
        ticker?.cancel()
        progressJob?.cancel()
        l3Poller?.cancel()
        rescuePoller?.cancel()
        jobPoller?.cancel()
        // Released once, and the field is cleared so later calls see no player.
        p?.release()
        player = null
        super.onCleared()
    }

    /** One audio track of the media. */
    data class PcAudioTrack(
        val idx: Int,
        val label: String,
        val codec: String,
        val unsupported: Boolean,
    )

    /** Detected subtitle timing drift, given as a scale and an offset. */
    data class SubDrift(
        val scale: Double,
        val offsetSec: Double,
        val subName: String? = null,
        val anchorA: PlayerViewModel.SubAnchor? = null,
        val anchorB: PlayerViewModel.SubAnchor? = null,
    ) {
        /**
         * Scale 1.000008 gives 8 ppm. offsetSec 1.99 gives offsetMs 1990.
         */
        val ppm: Long get() = Math.round((scale - 1.0) * 1_000_000)  // parts per million
        val offsetMs: Long get() = Math.round(offsetSec * 1000.0)
    }

    /** One subtitle cue. */
    private data class SubCue(
        val startSec: Double,
        val endSec: Double,
        val text: String,
    )

    /** A subtitle↔actual breakpoint (both in seconds). */
    data class SubAnchor(val subSec: Double, val actualSec: Double, val cueIndex: Int = -1, val text: String = "")

    /**
     * A selectable player track. The group and trackIndex build the TrackSelectionOverride; ids
     * look like "a1-0" for audio and "t0-2" for text.
     */
    data class TrackInfo(
        val id: String,
        val label: String,
        val type: String,
        val group: Tracks.Group,
        val trackIndex: Int,
    )

    /**
     * Immutable snapshot of the whole player screen, replaced through copy on each change and
     * reset only by a new view model.
     */
    data class UiState(
        val source: MediaSource? = null,
        val ready: Boolean = false,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val bufferedMs: Long = 0L,
        val speed: Float = 1f,
        val volumeBoost: Float = 1f,
        val subOffsetMs: Long = 0L,
        val audioOffsetMs: Int = 0,
        val audioTracks: List<TrackInfo> = emptyList(),
        val textTracks: List<TrackInfo> = emptyList(),
        val externalSubs: List<SubtitleItem> = emptyList(),
        val selectedAudioTrack: String? = null,
        val selectedTextTrack: String? = null,
        val noAudioDetected: Boolean = false,
        val error: String? = null,
        // Non-null when resume must be confirmed
        val resumePromptMs: Long? = null,
        val pcOffline: Boolean = false,
        // ----- engine layering -----
        /** Current engine level; starts at "L0". */
        val engineRoute: String = "L0",
        /** Why the current level was chosen. */
        val routeReason: String? = null,
        /** Probe info cached for this source. */
        val probe: MediaProbeInfo? = null,
        /** Audio tracks on the PC render stream. */
        val pcAudioTracks: List<PcAudioTrack> = emptyList(),
        /** Last audio probe result: null = unknown, true = missing, false = usable. */
        val probeAudioMissing: Boolean? = null,
        /** Audio codecs L0 is known to fail. */
        val specialAudioCodecs: List<String> = emptyList(),
        /** Selected PC audio stream index. */
        val l2AudioTrack: Int = 0,
        /** Start position the current L2 stream was opened at. */
        val l2StartMs: Long = 0L,
        // ----- L3 offline-task level -----
        val l3TaskId: Long? = null,
        val l3Status: String? = null,
        val l3Note: String? = null,
        /** Cached version list for the source. */
        val versions: List<MediaVersion> = emptyList(),
        /** Set once the fallback has auto-stepped for this source. */
        val autoFallbackDone: Boolean = false,
        // ----- PC-assisted rescue -----
        /** Active rescue job status; null = none. */
        val rescueStatus: String? = null,
        /** Problems the rescue pass found. */
        val rescueProblems: List<RescueProblem> = emptyList(),
        /** Suggestions from the rescue pass. */
        val rescueSuggestions: RescueSuggestions? = null,
        val rescueApplied: Boolean = false,
        /** Inline rescue message shown in the rescue panel. */
        val rescueNote: String? = null,
        /** Rescue job status line for the rescue panel. */
        val rescueJobNote: String? = null,
        // ----- subtitle time-axis fit -----
        /** Anchor cue A for the two-anchor fit. null = none set. */
        val subAnchorA: SubAnchor? = null,
        /** Anchor cue B for the two-anchor fit. null = none set. */
        val subAnchorB: SubAnchor? = null,
        /** Result of the last fit. null = none. */
        val subDrift: SubDrift? = null,
        /** Note line describing the last fit result. */
        val subDriftNote: String? = null,
        /** Last fit error. */
        val subDriftError: String? = null,
    )
}
