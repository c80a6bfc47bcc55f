/*
 * Shifts 16-bit PCM audio in time: a positive offsetMs emits zero frames before any input passes,
 * and a negative one discards that many input frames. applyOffset turns offsetMs into frame counts
 * on configure and flush. queueInput then drains the silence first, then the skip, then copies the
 * rest.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer

/**
 * 延后 <拖延>/提前 <跳过> 音频输出：
 * 正值在播放起点注入静音, 负值跳过等量原始音频帧。offsetMs 可被其他线程修改,
 * 在下一次配置或 flush 时生效。
 */
internal class AudioOffsetProcessor : BaseAudioProcessor() {
    @Volatile var offsetMs: Int = 0
    private var pendingSilenceFrames: Long = 0L
    private var pendingSkipFrames: Long = 0L

    /**
     * Whole frames per millisecond, truncated: 44100 Hz gives 44, so a 100 ms offset becomes 4400
     * frames rather than 4410.
     */
    private val framesPerMs: Long
        get() = if (inputAudioFormat.sampleRate > 0) inputAudioFormat.sampleRate / 1000L else 0L

    private fun applyOffset() {
        val frames = framesPerMs
        // Without a known sample rate, the pending counts are left unchanged.
        if (frames <= 0L) return
        pendingSilenceFrames = if (offsetMs > 0) offsetMs.toLong() * frames else 0L
        pendingSkipFrames = if (offsetMs < 0) (-offsetMs.toLong()) * frames else 0L
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit PCM is accepted, matching the two bytes per sample that queueInput assumes.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioProcessor.AudioFormat.NOT_SET
        applyOffset()
        return inputAudioFormat
    }

    override fun onFlush() {
        super.onFlush()
        applyOffset()
    }

    override fun onReset() {
        super.onReset()
        pendingSilenceFrames = 0L
        pendingSkipFrames = 0L
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        val frameBytes = inputAudioFormat.channelCount * 2
        val silenceFrames = pendingSilenceFrames
        // Input is not consumed here, so it stays queued and is offered again; at 48 kHz stereo,
        // one call writes at most 385 frames (1540 bytes).
        if (silenceFrames > 0L && frameBytes > 0) {
            // 每次最多输出约 8ms 静音, 输入保留到静音输出完毕后再处理
            val outputFrames = minOf(silenceFrames, framesPerMs * 8L + 1L)
            val bytes = (outputFrames * frameBytes).toInt()
            val output = replaceOutputBuffer(bytes)
            output.put(ByteArray(bytes))
            output.flip()
            pendingSilenceFrames -= outputFrames
            return
        }

        val input = inputBuffer
        val skipFrames = pendingSkipFrames
        if (skipFrames > 0L && frameBytes > 0) {
            // Drops only whole frames, bounded by what this buffer holds; any remainder carries
            // over to later buffers.
            val outputFrames = minOf(skipFrames, input.remaining() / frameBytes.toLong())
            input.position(input.position() + (outputFrames * frameBytes).toInt())
            pendingSkipFrames -= outputFrames
            if (!input.hasRemaining()) return
        }
        val output = replaceOutputBuffer(input.remaining())
        output.put(input)
        output.flip()
    }
}
