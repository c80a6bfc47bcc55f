/*
 * Builds ExoPlayer renderers whose audio sink includes the view model's audioOffset processor, so
 * a delay set through that shared object can change during playback.
 */
package vip.yandao.shuziguajia.ui.player

import android.app.Application
import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

// 注入音频延迟处理器（运行期可调）
@UnstableApi
class AudioOffsetRenderersFactory(app: Application, private val vm: PlayerViewModel) : DefaultRenderersFactory(app) {
    override fun buildAudioSink(
        context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        return DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf(vm.audioOffset))
            .build()
    }
}
