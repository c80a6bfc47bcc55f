package vip.yandao.shuziguajia.ui.player

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp

class PlayerViewModel(internal val app: DataOsApp) : ViewModel() {

    var player: ExoPlayer? = null
        private set

    val state = MutableStateFlow(UiState())

    /** fileToken 过期时向电脑重新取媒体链接，换上新的 fileToken；失败时保持原样。 */
    private suspend fun ensureFreshToken() {
        val source = state.value.source ?: return
        val fileToken = source.fileToken ?: return
        if (!PlayerEngineAdapter.tokenStale(fileToken)) return
        try {
            val pairing = app.settings.pairing.first()
            val pc = pairing.pcUrl ?: ""
            val bearer = pairing.deviceToken
            if (pc.isBlank() || bearer.isNullOrBlank()) return
            val link = app.api.mediaLink(pc, bearer, source.assetId)
            val t = PlayerEngineAdapter.tokenOf(link.requestUrl)
            if (!t.isNullOrBlank()) {
                state.value = state.value.copy(source = source.copy(fileToken = t))
            }
        } catch (e: Exception) {
            // 刷新失败时沿用旧 token
        }
    }

    private fun swapMediaItem(url: String, forceStartMs: Long? = null) {
        val p = player ?: return
        val pos = p.currentPosition.coerceAtLeast(0L)
        val wasPlaying = p.isPlaying
        val builder = MediaItem.Builder().setUri(Uri.parse(url))
        val subs = currentSubConfigs()
        // Subtitles are carried over to the new item so a route switch does not drop them.
        if (subs.isNotEmpty()) builder.setSubtitleConfigurations(subs)
        p.setMediaItem(builder.build(), forceStartMs ?: pos)
        p.prepare()
        // Playback resumes only if it was already playing, unless a start position was forced.
        if (wasPlaying || forceStartMs != null) p.play()
    }

    /** 切到 L2：用 fileToken 拼电脑兼容流地址，从当前位置续播。音轨为 null 时沿用当前 L2 音轨。 */
    fun switchToL2(defaultAudioTrack: Int? = null) {
        val s0 = state.value
        val src = s0.source ?: return
        // This applies only to pc sources that have a fileToken and are not already on L2.
        if (src.kind != "pc" || src.fileToken == null || s0.engineRoute == "L2") return
        viewModelScope.launch {
            ensureFreshToken()
            // Re-read the state, because ensureFreshToken may have replaced the source's
            // fileToken.
            val s1 = state.value
            val s = s1.source ?: return@launch
            val token = s.fileToken ?: return@launch
            // The L2 stream begins at l2StartMs, so its player position is relative. For example,
            // l2StartMs 60000 plus positionMs 5000 gives 65000 ms absolute.
            val curMs = when (s1.engineRoute) { "L0" -> s1.positionMs; else -> s1.l2StartMs + s1.positionMs }
            val track = defaultAudioTrack ?: s1.l2AudioTrack
            val url = PlayerEngineAdapter.buildCompatUrl(
                pcBase(), src.assetId, token, track, curMs / 1000.0,
            )
            state.value = s1.copy(
                engineRoute = "L2",
                l2AudioTrack = track,
                l2StartMs = curMs,
                routeReason = s1.routeReason ?: "电脑兼容流（音频→AAC 实时转码，画面不转码）",
                isLoading = true, errorText = null, isEnded = false,
                activeAudioListIndex = "p$track",
            )
            // The compat URL already starts at curMs, so the new item starts at 0. A non-null
            // forceStartMs also makes it play.
            swapMediaItem(url, forceStartMs = 0L)
        }
    }

    /** 回 L0：切回原直连流，seek 到当前位置。 */
    fun switchBackToL0() {
        val s1 = state.value
        if (s1.engineRoute != "L2") return
        // Read the absolute position now, before the coroutine resets l2StartMs to 0.
        val curMs = s1.l2StartMs + s1.positionMs
        viewModelScope.launch {
            ensureFreshToken()
            val source = state.value.source ?: return@launch
            val l0Url = source.streamUrl ?: return@launch
            state.value = state.value.copy(
                engineRoute = "L0", activeAudioListIndex = null, l2AudioTrack = 0, l2StartMs = 0L,
            )
            swapMediaItem(l0Url)
            // swapMediaItem starts from the L2 stream's relative position, so this seek restores
            // the absolute one.
            player?.seekTo(curMs.coerceAtLeast(0L))
        }
    }

    /** 下发 MEDIA_COMPAT_COPY，让电脑生成兼容副本，然后轮询任务状态。 */
    fun requestCompatCopy() {
        val src = state.value.source ?: return
        if (src.kind != "pc") return
        viewModelScope.launch {
            try {
                val pairing = app.settings.pairing.first()
                val pc = pairing.pcUrl ?: ""
                val bearer = pairing.deviceToken
                // Failure is recorded in the state rather than thrown.
                if (pc.isBlank() || bearer.isNullOrBlank()) {
                    state.value = state.value.copy(compatTaskStatus = "failed", compatNote = "未配对，无法下发电脑指令")
                    return@launch
                }
                val resp = app.api.command(pc, bearer, "MEDIA_COMPAT_COPY", mapOf("assetId" to src.assetId.toString()))
                val r = resp.result
                state.value = state.value.copy(
                    compatTaskId = r?.taskId, compatTaskStatus = "running", compatNote = r?.note,
                )
                pollCompatTask()
            } catch (e: Exception) {
                state.value = state.value.copy(compatTaskStatus = "failed", compatNote = e.message)
            }
        }
    }

}
