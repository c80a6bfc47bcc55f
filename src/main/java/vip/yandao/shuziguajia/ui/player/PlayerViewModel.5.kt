package vip.yandao.shuziguajia.ui.player

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp

/**
 * Holds one ExoPlayer and publishes playback, track and error status through state; the L2 route
 * streams a compatibility URL instead of the source URL.
 */
class PlayerViewModel(private val app: DataOsApp) : ViewModel() {

    private var player: ExoPlayer? = null

    val state: MutableStateFlow<UiState> = MutableStateFlow(UiState())

    private val audioOffset = AudioOffsetProcessor()

    private fun buildPlayer() {
        // 解码降级：setEnableDecoderFallback(true) → 首选解码器初始化失败时自动改用其他可用解码器。
        // 音频链路挂上 audioOffset 处理器，用于音频延迟调节。
        val application = app as Application
        // The sink is built around the same audioOffset instance that setAudioOffset updates, so
        // offset changes reach playback.
        val renderersFactory = object : DefaultRenderersFactory(application) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink? = DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf<AudioProcessor>(audioOffset))
                .build()
        }
            .setEnableDecoderFallback(true)
        val p = ExoPlayer.Builder(application, renderersFactory)
            .build()
        player = p

        // 用当前 state.source 的流地址 setMediaItem + prepare，否则 player 停在 STATE_IDLE。
        p.setMediaItem(MediaItem.Builder().setUri(Uri.parse(state.value.source?.streamUrl)).build())
        p.prepare()

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(ps: Int) {
                val s0 = state.value
                // Probe duration is in seconds: 12.5 becomes 12500 ms; no probe gives 0.
                val durFromProbe = s0.probe?.duration?.let { (it * 1000).toLong() } ?: 0L
                state.value = s0.copy(
                    isReady = ps == Player.STATE_READY,
                    isBuffering = ps == Player.STATE_BUFFERING,
                    // 播放器报不出时长时以 probe 时长为准
                    durationMs = when (ps) {
                        // Unknown player duration is not positive, so fall back to probe, then to
                        // the previous value.
                        Player.STATE_READY -> p.duration.takeIf { it > 0 } ?: durFromProbe.takeIf { it > 0 } ?: s0.durationMs
                        else -> s0.durationMs
                    },
                )
                // This runs on every transition into READY, including after each seek.
                if (ps == Player.STATE_READY) startTicker()
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                state.value = state.value.copy(isPlaying = playing)
            }

            // 收集受支持的音轨/字幕轨；没有任何受支持的音频轨时置 noAudioDetected，引导切 L2。
            override fun onTracksChanged(tracks: Tracks) {
                val audio = mutableListOf<TrackInfo>()
                val text = mutableListOf<TrackInfo>()
                var hasAnyAudio = false
                tracks.groups.forEachIndexed { gi, g ->
                    for (ti in 0 until g.length) {
                        // Unsupported tracks are skipped, so hasAnyAudio counts only playable
                        // audio.
                        if (!g.isTrackSupported(ti)) continue
                        val f = g.getTrackFormat(ti)
                        when (g.type) {
                            C.TRACK_TYPE_AUDIO -> {
                                hasAnyAudio = true
                                // Ids combine group and track index, such as "a1-0". Unnamed
                                // tracks are numbered by how many were already listed.
                                audio.add(TrackInfo("a$gi-$ti", f.label ?: f.language ?: "音轨 ${audio.size + 1}", "audio", g, ti))
                            }
                            C.TRACK_TYPE_TEXT -> text.add(TrackInfo("t$gi-$ti", f.label ?: f.language ?: "字幕 ${text.size + 1}", "text", g, ti))
                        }
                    }
                }
                val s = state.value
                state.value = s.copy(
                    // L2 路由不信播放器报的轨道：保留 L2 已设好的音轨列表和无音轨标志。
                    audioTracks = if (s.engineRoute == "L2") s.audioTracks else audio,
                    textTracks = text,
                    noAudioDetected = if (s.engineRoute == "L2") s.noAudioDetected else (!hasAnyAudio),
                )
            }

            override fun onPlayerError(error: PlaybackException) {
                val s = state.value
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
                    // The flag is set before switching, so a later decode error in this session
                    // does not fall back again.
                    state.value = s.copy(autoFallbackDone = true)
                    switchToL2()
                    return
                }
                // L2 兼容流返回 HTTP 错误状态 → 提示让电脑生成兼容副本
                if (s.engineRoute == "L2" && badHttpStatus) {
                    state.value = s.copy(
                        isBuffering = false,
                        error = "电脑兼容流不可用（文件可能损坏或编码异常）→ 请在「播放引擎」面板让电脑生成兼容副本",
                    )
                    return
                }
                val hint = if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                ) {
                    // 连不上电脑：标记电脑不可达
                    state.value = state.value.copy(isPcUnreachable = true)
                    "无法连接到电脑"
                } else {
                    "播放失败：" + error.errorCodeName.substringAfterLast('.')
                }
                // This reads state.value rather than s, so the unreachable flag set just above is
                // kept.
                state.value = state.value.copy(isBuffering = false, error = hint)
            }
        })

        // 加载持久化的播放偏好
        viewModelScope.launch {
            // Only the first stored value is applied. Each setter persists again, writing back
            // what was just loaded.
            val (speed, subMs, audioMs) = app.settings.playerPrefs.first()
            setSpeed(speed)
            setSubOffset(subMs)
            setAudioOffset(audioMs.toInt())
        }
    }

    // ── 基础控制 ────────────────────────────────────────────────────────

    fun togglePlayPause() {
        player?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun seekTo(ms: Long) {
        // L2 走重建兼容流 URL 的 seek
        state.value.takeIf { it.engineRoute == "L2" }?.let {
            l2Seek(ms)
            return
        }
        val p = player ?: return
        // With unknown duration only the lower bound applies; negative targets become 0.
        val clamped = ms.coerceIn(0, if (state.value.durationMs > 0) state.value.durationMs else Long.MAX_VALUE)
        p.seekTo(clamped)
    }

    /**
     * In L2 this goes through l2Seek, so the delta is resolved there.
     */
    fun seekBy(deltaMs: Long) = seekTo(state.value.positionMs + deltaMs)

    /**
     * L2（兼容流）的 seek：先刷新文件令牌，再按目标位置重建兼容流 URL，
     * 记下起播位置后替换媒体项并从 0 开始播放。
     */
    private fun l2Seek(targetMs: Long) {
        val s = state.value
        val src = s.source ?: return
        val dur = if (s.durationMs > 0) s.durationMs else (s.probe?.duration?.let { (it * 1000).toLong() } ?: 0L)
        // Stops one second short of the end: with 60000 ms the furthest target is 59000.
        val clamped = targetMs.coerceIn(0, if (dur > 0) dur - 1_000 else Long.MAX_VALUE)
        viewModelScope.launch {
            ensureFreshToken() // 重建 URL 前刷新令牌
            // State is read again after the suspend, because the token refresh may have replaced
            // source.
            val s2 = state.value
            // Without a token, neither state nor the media item changes.
            val token = s2.source?.fileToken ?: return@launch // 拿不到令牌就不重建 URL
            val base = pcBase()
            // Target is passed in seconds: 90500 ms becomes 90.5.
            val url = PlayerEngineAdapter.buildCompatUrl(base, src.assetId, token, s2.l2AudioTrack, clamped / 1000.0)
            // The new stream starts playback at clamped, so player position 0 corresponds to this
            // offset.
            state.value = s2.copy(l2OffsetMs = clamped)
            swapMediaItem(url, startMs = 0L)
        }
    }

    // ── 速度 / 音量增益 ────────────────────────────────────────────────

    fun setSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
        state.value = state.value.copy(speed = speed)
        persistPrefs()
    }

    /**
     * 音量增益（超级音量）。系数由调用方换算好传入 v，这里只做 0..2 的 clamp。
     */
    fun setVolumeBoost(v: Float) {
        // Only the player volume is clamped; state keeps v as given.
        player?.volume = v.coerceIn(0f, 2f)
        state.value = state.value.copy(boostDb = v)
    }

    // ── 音频延迟（正负毫秒）────────────────────────────────────────────

    fun setAudioOffset(offsetMs: Int) {
        // The processor gets at most ±2000 ms; state stores the requested value.
        audioOffset.setOffsetMs(offsetMs.coerceIn(-2000, 2000))
        state.value = state.value.copy(audioOffsetMs = offsetMs)
        // 就绪时 seek 到当前位置，刷新音频处理器，让新的延迟立即生效
        player?.let { p ->
            if (p.playbackState == Player.STATE_READY) p.seekTo(p.currentPosition)
        }
        persistPrefs()
    }

}
