package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp

class PlayerViewModel(private val app: DataOsApp) : ViewModel() {
    /** 音频延迟校正处理器 */
    val audioOffset = AudioOffsetProcessor()

    val state = MutableStateFlow(UiState())
    private var progressJob: Job? = null
    private var ticker: Job? = null
    private var jobPoller: Job? = null
    private var l3Poller: Job? = null
    private var rescuePoller: Job? = null
    var player: ExoPlayer? = null
        private set
    private var pcBaseCache: String? = null

    private fun getMediaKey(): String {
        val source = state.value.source ?: return ""
        // 使用 kind + 内容 ID 作为唯一键
        val contentId = if (source.kind.isNotEmpty()) source.streamUrl.hashCode() else source.assetId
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
        if (state.value.source != null) return

        // pcBase 缓存：与进度读取合并为一次 viewModelScope.launch
        viewModelScope.launch {
            val pair = app.settings.pairing.first()
            val pcUrl = pair.pcUrl ?: ""
            pcBaseCache = pcUrl

            val streamUrl = if (kind.isEmpty()) pcUrl.trimEnd('/') + rawUrl else rawUrl
            state.value = state.value.copy(
                source = MediaSource(kind, assetId, title, streamUrl, fileToken)
            )

            // ── 读上次进度 ──
            val mediaKey = getMediaKey()
            val progress = app.settings.loadProgress(mediaKey)
            if (progress != null && progress.positionMs > 10_000
                && progress.positionMs < progress.durationMs - 30_000) {
                state.value = state.value.copy(
                    lastPositionMs = progress.positionMs,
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
            if (kind.isEmpty() && fileToken != null) {
                loadExternalSubtitles(pcUrl, assetId, fileToken)
                // 后台探测音频轨道信息：无声 / 非标视频时提前供用户切到「电脑兼容版 L2」
                probeAndDecide(assetId, fileToken)
            }
        }
    }

    /** 后台调 /probe，基于真实音频信息判定路线。 */
    private fun probeAndDecide(assetId: Long, fileToken: String) {
        viewModelScope.launch {
            val probe = try {
                val base = pcBase().trimEnd('/')
                app.api.fetchProbe("$base/api/mobile/media/$assetId/probe?token=${URLEncoder.encode(fileToken, "UTF-8")}")
            } catch (_: Exception) { null } ?: return@launch

            try {
                val decision = PlayerEngineAdapter.decide(probe)
                val tracks = probe.audio.mapIndexed { i, a ->
                    PcAudioTrack(
                        index = i,
                        label = PlayerEngineAdapter.audioLabel(a, i),
                        codec = a.codec.uppercase(),
                        needTranscode = !PlayerEngineAdapter.canDecode(a.codec, isApp = false),
                    )
                }
                state.value = state.value.copy(
                    probe = probe,
                    pcAudioTracks = tracks,
                    engineReason = decision.reason,
                    unsupportedAudioCodecs = decision.unsupportedAudioCodecs,
                    noAudioTrack = decision.noAudioTrack,
                )
                // 保守默认：本地优先。只有本地真打不开（未就绪/出错 或 音频无声）
                // 才自动切到电脑兼容版 L2 保底，否则照常本地原画。
                if (decision.route == "" &&
                    (!state.value.ready || state.value.noAudioDetected || state.value.error != null)) {
                    switchToL2(decision.defaultAudioTrack)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** 取 PC 服务基址（缓存）。 */
    private suspend fun pcBase(): String {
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
        val s = state.value.source ?: return null
        // L2 兼容路线：按所选音轨与起始秒拼接兼容版地址
        if (state.value.engineRoute == "" && s.kind == "" && s.fileToken != null) {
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
}
