package vip.yandao.shuziguajia.ui.player

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import java.io.File

@OptIn(UnstableApi::class)
class PlayerViewModel : ViewModel() {

    private lateinit var app: DataOsApp
    lateinit var state: MutableStateFlow<UiState>
        private set
    var player: ExoPlayer? = null
        private set

    // ── 解码 / 引擎 ─────────────────────────────────────────────────────────────

    /** 切换音频轨道；L2 路线下 p 前缀的 id 切换服务端音轨（从 l2StartMs 续播）。 */
    fun selectAudioTrack(id: String?) {
        val ex = player ?: return
        if (id == null) return
        val s = state.value
        // On the L2 route an id like "p2" names a server-side audio track, so the stream URL is
        // rebuilt instead of overriding a local track; an unparsable number after "p" does
        // nothing.
        if (s.engineRoute == "L2" && id.startsWith("p")) {
            val n = id.removePrefix("p").toIntOrNull() ?: return
            // Choosing the track already playing skips a reload.
            if (n == s.l2AudioTrack) return
            viewModelScope.launch {
                // The state is read again after the token refresh so the rebuilt URL uses the
                // current token.
                ensureFreshToken()
                val st = state.value
                val src = st.source ?: return@launch
                val tok = src.fileToken ?: return@launch
                val base = pcBase()
                val pos = st.l2StartMs
                // The server stream starts at l2StartMs, passed in seconds: 90500 ms becomes 90.5,
                // so the swap below starts at 0.
                val url = PlayerEngineAdapter.buildCompatUrl(base, src.assetId, tok, n, pos / 1000.0)
                state.value = st.copy(selectedAudioTrack = id, l2AudioTrack = n)
                swapMediaItem(url, 0L)
            }
            return
        }
        val info = s.audioTracks.firstOrNull { it.id == id } ?: return
        // This replaces any earlier override for the audio track type.
        ex.trackSelectionParameters = ex.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(info.group.mediaTrackGroup, info.trackIndex))
            .build()
        state.value = s.copy(selectedAudioTrack = id)
    }

    // ── 外挂字幕（ASS/SRT/SSA/VTT）────────────────────────────────────────

    /** 异步拉取该视频在 PC 端的外挂字幕清单。 */
    private fun loadExternalSubtitles(pcUrl: String, assetId: Long, tok: String) {
        viewModelScope.launch {
            loadExternalSubtitlesBody(pcUrl, assetId, tok, this@PlayerViewModel)
        }
    }

    /** 把当前选中的外挂字幕挂到 MediaItem（格式决定 subtitle MIME）。 */
    private fun currentSubConfigs(): List<MediaItem.SubtitleConfiguration> {
        val s = state.value
        val sel = s.selectedTextTrack ?: return emptyList()
        if (!sel.startsWith("ext-")) return emptyList()
        val idx = sel.removePrefix("ext-").toIntOrNull() ?: return emptyList()
        // Matches the name written by selectExternalSub; the trailing dot keeps index 1 from
        // matching "raw-…-10.srt". With no source, asset id 0 is used on both sides.
        val file = File(app.cacheDir, "subs").listFiles()?.firstOrNull { it.name.startsWith("raw-${s.source?.assetId ?: 0L}-$idx.") } ?: return emptyList()
        val shifted = applySubTiming(file, s.subOffsetMs, s.subDrift)
        // Any extension other than ass, ssa or vtt is treated as SubRip.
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
        val s = state.value
        val item = s.externalSubs.getOrNull(index) ?: return
        viewModelScope.launch {
            try {
                val dir = File(app.cacheDir, "subs").apply { mkdirs() }
                // A name without a dot is stored as ".srt".
                val ext = item.name.substringAfterLast('.', "srt").lowercase()
                // 缓存文件名：raw-<assetId>-<序号>.<原生扩展>
                val raw = File(dir, "raw-${s.source?.assetId ?: 0L}-$index.$ext")
                val ok = app.api.downloadToFile("", item.url, raw)
                // A failed download leaves state unchanged and sets no error.
                if (!ok) return@launch
                // 未选中该字幕且校正记录来自其他文件时重置漂移校正
                val drift = if (s.selectedTextTrack == "ext-$index" || s.subDrift?.subName == item.name) s.subDrift else null
                // Identity check, so state is written only when the correction was cleared.
                if (drift !== s.subDrift) {
                    state.value = state.value.copy(
                        subDrift = drift,
                        subNotice = if (drift == null && s.subDrift != null) "已切换字幕文件，原漂移校正已重置" else null,
                        driftSuggestion = null,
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
                state.value = state.value.copy(selectedTextTrack = "ext-$index")
                val url = effectiveStreamUrl() ?: return@launch
                swapMediaItem(url)
                val ex = player ?: return@launch
                // Re-enables text, which choosing "off" disables.
                ex.trackSelectionParameters = ex.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
            } catch (e: Exception) {
                state.value = state.value.copy(error = "字幕加载失败：${e.message}")
            }
        }
    }

    /** 切换文本轨道（内嵌字幕；"关闭"= 禁用文本轨道）。外挂字幕走 selectExternalSub。 */
    fun selectTextTrack(id: String?) {
        val ex = player ?: return
        val s = state.value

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
        // Clamped, e.g. 45000 becomes 30000.
        val s = state.value.copy(subOffsetMs = offsetMs.coerceIn(-30_000L, 30_000L))
        state.value = s
        persistPrefs()
        // 若是外挂字幕则重新下载应用
        if (s.selectedTextTrack?.startsWith("ext-") == true) {
            // The file is downloaded again and the offset reapplied from the updated state.
            val idx = s.selectedTextTrack.removePrefix("ext-").toIntOrNull() ?: 0
            selectExternalSub(idx)   // 下字幕时会读 subOffsetMs（已在 s 里）
        }
    }

}
