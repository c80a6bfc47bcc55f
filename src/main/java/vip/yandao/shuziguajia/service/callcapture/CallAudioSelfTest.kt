/*
 * Reads the microphone as mono 16-bit audio in one-second windows. Each window's RMS and the
 * running sample peak are computed through AudioAnalysis, and the window list goes to classify for
 * a verdict. run blocks until the duration is covered, and its finally block stops and releases
 * the recorder on every return path that follows construction. Failures before any window is read
 * give an error Result, while a read failure after some windows gives a verdict from the windows
 * collected so far. The latest error or interruption note is kept as object-level state and read
 * through lastErrorNote.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * 数字刮刀 · 通话录音自检:读麦若干秒,按逐秒窗口能量判定麦克风是否被通话静默。
 *
 * 档位:
 * - MIC_ACTIVE          : 有效窗 ≥40%·麦通
 * - MIC_SILENCED_BY_CALL: 全程近乎静音 (ratio≤5%·峰≤-35dB)·麦被通话静默
 * - MIC_PARTIAL         : 介于两者之间(或读取中断)·让用户重试
 * - MIC_ERROR           : 本机无可用麦克风/AudioRecord 未初始化/被通话抢占
 */
object CallAudioSelfTest {

    /** 有效窗能量阈值:窗口 RMS 高于此值即算有声。 */
    private const val ACTIVE_WINDOW_DBFS = -45.0

    /**
     * With 10 windows, 4 windows above the activity threshold give a ratio of 0.4, which is enough
     * for MIC_ACTIVE.
     */
    const val ACTIVE_RATIO = 0.40 // 40%
    /**
     * Silenced needs both a near-zero ratio and a loudest window below SILENCED_PEAK_DBFS. For
     * example, 0 of 10 active windows with the loudest at -50 gives MIC_SILENCED_BY_CALL, while 1
     * of 10 gives a ratio of 0.1 and falls to MIC_PARTIAL.
     */
    const val SILENCED_RATIO = 0.05
    const val SILENCED_PEAK_DBFS = -35.0

    const val SAMPLE_RATE = 44100
    const val DEFAULT_DURATION_MS = 10_000L

    const val VERDICT_ACTIVE = "MIC_ACTIVE"
    const val VERDICT_SILENCED = "MIC_SILENCED_BY_CALL"
    const val VERDICT_PARTIAL = "MIC_PARTIAL"
    const val VERDICT_ERROR = "MIC_ERROR"

    /**
     * rmsDbfs holds the quietest window's RMS and peakDbfs the highest sample peak; error results
     * carry -96 and zero counts.
     */
    data class Result(
        val verdict: String,
        val rmsDbfs: Double,
        val peakDbfs: Double,
        val activeWindows: Int,
        val totalWindows: Int,
        val sampleRate: Int,
        val testedMs: Long,
    ) {
        val active: Boolean get() = verdict == VERDICT_ACTIVE
    }

    /** 纯判定(供单测):windowRmsDbfs 即逐秒 1s 窗 RMS。 */
    fun classify(windowRmsDbfs: List<Double>): String {
        require(windowRmsDbfs.isNotEmpty()) { "no windows" }
        val active = windowRmsDbfs.count { it > ACTIVE_WINDOW_DBFS }
        // This peak is the loudest window RMS, not the sample peak that run tracks separately.
        val peak = windowRmsDbfs.max()!!
        val ratio = active.toDouble() / windowRmsDbfs.size
        return when {
            ratio >= ACTIVE_RATIO -> VERDICT_ACTIVE
            ratio <= SILENCED_RATIO && peak < SILENCED_PEAK_DBFS -> VERDICT_SILENCED
            else -> VERDICT_PARTIAL
        }
    }

    /**
     * 录 [durationMs] 读麦(16-bit mono 44.1kHz,累到 1s 一窗算 RMS)→ 判定档位。
     * **阻塞调用**,调用方在 Dispatchers.IO 上跑。
     * [onSecond] 进度回调(已录秒数, 总秒数),给 UI 滚进度条。
     */
    fun run(
        context: Context,
        durationMs: Long = DEFAULT_DURATION_MS,
        onSecond: ((elapsedSec: Int, totalSec: Int) -> Unit)? = null,
    ): Result {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // A negative size is an error code, which gives the MIC_ERROR verdict.
        if (minBuf <= 0) return errorResult("本机无可用麦克风（getMinBufferSize=$minBuf）")
        // The buffer is twice the minimum size, but never below 8192; a constructor exception
        // becomes MIC_ERROR.
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf * 2, 8192),
            )
        } catch (e: Exception) {
            return errorResult(e.message ?: "AudioRecord init failed")
        }
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                return errorResult("AudioRecord not initialized（可能被通话或权限占用）")
            }
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                return errorResult("AudioRecord 无法开始录音（可能被通话抢占）")
            }

            // The buffer holds exactly one second of samples, so each window is 44100 samples.
            val window = ShortArray(SAMPLE_RATE)
            val windows = ArrayList<Double>(16)
            var peakDbfs = -96.0
            var elapsedMs = 0L
            while (elapsedMs < durationMs) {
                var fill = 0
                // read can return fewer samples than requested, so this loops until the window is
                // full and every RMS covers a whole second.
                while (fill < window.size) {
                    val n = record.read(window, fill, window.size - fill)
                    if (n < 0) {
                        // 读取出错:已有窗口则按已录部分判定,否则报错
                        return if (windows.isNotEmpty()) {
                            partialFrom(windows, peakDbfs, elapsedMs, "读取中断")
                        } else {
                            errorResult("读取失败（通话抢占麦克风）")
                        }
                    }
                    fill += n
                }
                windows.add(AudioAnalysis.rmsDbfs(window, 0, fill))
                peakDbfs = maxOf(peakDbfs, AudioAnalysis.peakDbfs(window, 0, fill))
                // fill equals the window size here, so each pass adds 1000 ms. The default 10000
                // ms gives 10 windows, and 1500 ms gives two.
                elapsedMs += fill * 1000L / SAMPLE_RATE
                onSecond?.invoke(windows.size, (durationMs / 1000).toInt())
            }
            val verdict = classify(windows)
            return Result(
                verdict = verdict,
                rmsDbfs = windows.min()!!,
                peakDbfs = peakDbfs,
                activeWindows = windows.count { it > ACTIVE_WINDOW_DBFS },
                totalWindows = windows.size,
                sampleRate = SAMPLE_RATE,
                testedMs = elapsedMs,
            )
        } finally {
            // stop can throw when recording never started, for example after an early return from
            // a state check, so each call is wrapped and release still runs.
            runCatching { record.stop() }
            runCatching { record.release() }
        }
    }

    private fun errorResult(msg: String): Result {
        // Only failures and interruptions write this shared note, so a later successful run leaves
        // the old note in place.
        errorNote = msg
        return Result(VERDICT_ERROR, -96.0, -96.0, 0, 0, SAMPLE_RATE, 0L)
    }

    private fun partialFrom(windows: List<Double>, peakDbfs: Double, testedMs: Long, note: String): Result {
        errorNote = note
        val verdict = classify(windows)
        return Result(
            verdict = verdict,
            rmsDbfs = windows.min()!!,
            peakDbfs = peakDbfs,
            activeWindows = windows.count { it > ACTIVE_WINDOW_DBFS },
            totalWindows = windows.size,
            sampleRate = SAMPLE_RATE,
            testedMs = testedMs,
        )
    }

    /** 最近一次出错或读取中断时的说明(UI 提示用);从未出错时为 null。 */
    private var errorNote: String? = null

    fun lastErrorNote(): String? = errorNote
}
