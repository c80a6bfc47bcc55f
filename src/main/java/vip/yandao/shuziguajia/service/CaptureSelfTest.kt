package vip.yandao.shuziguajia.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Build
import org.json.JSONObject
import vip.yandao.shuziguajia.service.callcapture.AudioAnalysis
import kotlin.math.PI
import kotlin.math.sin

/**
 * 录制能力自测：先录麦克风 [MIC_SECONDS] 秒（请用户说话），再在 [SYSTEM_SECONDS] 秒内自己播放测试音
 * 并经屏幕捕获授权录系统内录，各按 RMS 判定有无声音。
 * 结果 JSON 的键对应 i18n 的 cap_self_*：projection / mic / system / both，
 * 值为 ok / limited / unknown（cap_self_ok …），另附 micRmsDbfs / sysRmsDbfs 与 at。
 */
object CaptureSelfTest {
    const val MIC_SECONDS = 4
    const val SYSTEM_SECONDS = 6
    private const val RATE = 44_100

    fun run(ctx: Context, resultCode: Int, data: Intent, onPhase: (String) -> Unit): JSONObject {
        val out = JSONObject().put("at", System.currentTimeMillis())
        onPhase("mic")
        val mic = runCatching { capture(micRecord(), MIC_SECONDS) }.getOrNull()
        out.put("mic", verdict(mic)).put("micRmsDbfs", mic?.let { AudioAnalysis.rmsDbfs(it) } ?: JSONObject.NULL)
        onPhase("system")
        val projection = runCatching {
            ctx.getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(resultCode, data)
        }.getOrNull()
        out.put("projection", if (projection != null) "ok" else "limited")
        // The test tone plays as media, which is what playback capture hears.
        val tone = runCatching { tone(SYSTEM_SECONDS) }.getOrNull()
        val sys = if (projection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching {
            val cfg = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).build()
            capture(AudioRecord.Builder().setAudioPlaybackCaptureConfig(cfg).setAudioFormat(format())
                .setBufferSizeInBytes(bufBytes()).build(), SYSTEM_SECONDS)
        }.getOrNull() else null
        tone?.run { runCatching { stop() }; release() }
        projection?.stop()
        out.put("system", if (sys == null) "unknown" else verdict(sys))
            .put("sysRmsDbfs", sys?.let { AudioAnalysis.rmsDbfs(it) } ?: JSONObject.NULL)
        out.put("both", when {
            out.getString("mic") == "ok" && out.getString("system") == "ok" -> "ok"
            out.getString("system") == "unknown" -> "unknown"
            else -> "limited"
        })
        return out
    }

    private fun verdict(samples: ShortArray?): String = when {
        samples == null -> "unknown"
        AudioAnalysis.hasAudibleAudio(AudioAnalysis.rmsPerSecond(samples, RATE, 1)) -> "ok"
        else -> "limited"
    }

    private fun format() = AudioFormat.Builder().setSampleRate(RATE)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()

    private fun bufBytes() = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        .coerceAtLeast(4096) * 2

    @SuppressLint("MissingPermission")
    private fun micRecord() = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, bufBytes())

    /** [seconds] of a 1 kHz tone at half scale, written whole to a static track that then plays. */
    private fun tone(seconds: Int): AudioTrack {
        val pcm = ByteArray(RATE * seconds * 2)
        for (i in 0 until RATE * seconds) {
            val v = (16_384 * sin(2 * PI * 1000 * i / RATE)).toInt()
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.size).build()
        track.write(pcm, 0, pcm.size)
        track.play()
        return track
    }

    /** Records [seconds] seconds from [rec] and releases it. */
    private fun capture(rec: AudioRecord, seconds: Int): ShortArray {
        try {
            check(rec.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialized" }
            val all = ShortArray(RATE * seconds)
            rec.startRecording()
            var got = 0
            while (got < all.size) {
                val n = rec.read(all, got, minOf(4096, all.size - got))
                if (n <= 0) break
                got += n
            }
            rec.stop()
            return all.copyOf(got)
        } finally {
            rec.release()
        }
    }
}
