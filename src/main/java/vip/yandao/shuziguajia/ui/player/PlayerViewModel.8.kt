package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.store.WatchHistoryEntry

// This file shows part 8 of 11 of the PlayerViewModel class. It covers subtitle drift
// handling, the playback ticker and progress saving coroutines, preference persistence,
// error clearing and watch history. Members used here from other parts:
//   fun getState(): MutableStateFlow<UiState>
//   fun getPlayer(): ExoPlayer?
//   private fun getMediaKey(): String
//   private fun effectiveStreamUrl(): String?
//   private fun swapMediaItem(url: String, startMs: Long? = null)
//   fun seekTo(ms: Long)
//   fun selectExternalSub(index: Int)
//   class MediaSource
//   class SubDrift
//   class UiState
//   UiState.positionMs: Long
//   UiState.speed: Float
//   UiState.subOffsetMs: Long
//   UiState.probe: MediaProbeInfo?
//   UiState.l2StartMs: Long
class PlayerViewModel : ViewModel() {

    private var progressJob: Job? = null
    private var ticker: Job? = null

    companion object {
        // ── 字幕校准辅助 ────────────────────

        /**
         * 浮点 → 非负 seconds。NaN/Inf/负/超 2 天 → null。
         */
        private fun applySubDriftNum(d: Double?): Double? {
            if (d == null || !d.isFinite() || d < 0.0 || d > 172800.0) return null
            return d
        }

        /** 应用失败的副作用：清 appliedDrift + 写原因。 */
        private fun applySubDriftFail(vm: PlayerViewModel, reason: String) {
            vm.state.value = vm.state.value.copy(appliedDrift = null, subDriftError = reason)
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
            appliedDrift = null,
            subDriftError = null,
        )
        // The stored record is removed asynchronously, while the in-memory state is cleared at
        // once.
        viewModelScope.launch { app.settings.clearSubDrift(getMediaKey()) }
        // 当前若为外挂字幕（ext-N），重新选择它
        state.value.selectedTextTrack?.let { t ->
            if (t.startsWith("ext-")) t.removePrefix("ext-").toIntOrNull()?.let(::selectExternalSub)
        }
    }

    private fun persistSubDrift() {
        val d = state.value.subDrift ?: return
        viewModelScope.launch {
            app.settings.saveSubDrift(
                getMediaKey(),
                d.scale,
                d.offsetSec,
                d.subName
            )
        }
    }

    // ── 续播提示 ──────────────────────────────────────────────

    fun resumeFromPrompt() {
        state.value.resumePromptMs?.let { ms ->
            seekTo(ms)
            state.value = state.value.copy(resumePromptMs = null)
        }
    }

    fun dismissResume() {
        state.value = state.value.copy(resumePromptMs = null)
    }

    // ── 进度 ticker + 定期保存 ──────────────────────────────────────────────

    private fun startTicker() {
        // Cancel the previous loops first so repeated calls never leave two tickers writing state.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            while (isActive) {
                // The ticker ends once the player is released.
                val p = player ?: break
                val s0 = state.value
                // On the L2 route the player's clock starts at the transcoded stream's start, so
                // l2StartMs is added to get the media position, e.g. 600000 + 5000 = 605000.
                val offsetMs = if (s0.engineRoute == "L2") s0.l2StartMs else 0L
                // Probe duration is in seconds, so 12.5 becomes 12500 ms; no probe gives 0, which
                // means unknown.
                val totalMs = s0.probe?.let { (it.duration * 1000).toLong() } ?: 0L
                state.value = s0.copy(
                    positionMs = offsetMs + p.currentPosition.coerceAtLeast(0L),
                    durationMs = if (p.duration > 0L) p.duration else if (totalMs > 0L) totalMs else s0.durationMs,
                    bufferedMs = offsetMs + p.bufferedPosition.coerceAtLeast(0L),
                )
                delay(500L)
            }
        }
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (isActive) {
                // Progress is saved at most every 5 s, and only after the first wait, so a quick
                // exit saves nothing here.
                delay(5000L)
                val p = player ?: return@launch
                val s = state.value
                val dur = if (p.duration > 0L) p.duration
                          else s.probe?.let { (it.duration * 1000).toLong() } ?: 0L
                // Nothing is saved while neither the player nor the probe gives a positive
                // duration.
                if (dur > 0L) app.settings.saveProgress(getMediaKey(), s.positionMs, dur)
            }
        }
    }

    /**
     * 保存播放偏好：倍速、字幕偏移、音频偏移。
     */
    private fun persistPrefs() {
        // Read the state before launching so the values saved are those at call time.
        val s = state.value
        viewModelScope.launch {
            app.settings.savePlayerPrefs(s.speed, s.subOffsetMs, s.audioOffsetMs.toLong())
        }
    }

    fun clearError() {
        state.value = state.value.copy(error = null, errorRecoverable = false)
        // 清错误后重新装配媒体；L2 从转码流起点重建
        val url = effectiveStreamUrl() ?: return
        if (state.value.engineRoute == "L2") {
            swapMediaItem(url, 0L)
        } else {
            swapMediaItem(url)
        }
    }

    private suspend fun saveWatchHistory(positionMs: Long, durationMs: Long) {
        val src = state.value.source ?: return
        // Skip history when the duration is unknown or less than 10 s has been watched.
        if (durationMs <= 0L || positionMs < 10_000L) return
        app.settings.addWatchHistory(
            WatchHistoryEntry(
                mediaKey = getMediaKey(),
                title = src.title,
                streamUrl = src.streamUrl,
                kind = src.kind,
                positionMs = positionMs,
                durationMs = durationMs,
                lastPlayedAt = System.currentTimeMillis()
            )
        )
    }
}
