package vip.yandao.shuziguajia.service.callcapture

import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Level measurements (RMS / peak, in dBFS) over 16-bit PCM buffers.
 */
object AudioAnalysis {

    /** Silence threshold in dBFS. */
    const val SILENCE_DBFS = -55.0
    /** A 1-second RMS window is considered audible if it exceeds this. */
    const val WINDOW_ACTIVE_DBFS = -45.0

    /** RMS of the samples in [from, to), in dBFS; -96 for all-zero input. */
    fun rmsDbfs(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double {
        // An empty window throws IllegalArgumentException instead of dividing by zero.
        require(to > from) { "empty window" }
        var acc = 0.0
        for (i in from until to) {
            val v = samples[i].toDouble()
            acc += v * v
        }
        val n = (to - from).toDouble()
        val rms = sqrt(acc / n)
        // -96 lies below the quietest nonzero level, 20*log10(1/32768) ≈ -90.3 dBFS.
        if (rms <= 0.0) return -96.0
        return 20.0 * log10(rms / 32768.0)
    }

    /** Peak absolute sample value, in dBFS. */
    fun peakDbfs(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double {
        require(to > from) { "empty window" }
        var peak = 0
        for (i in from until to) {
            // Widening to Int before abs turns -32768 into 32768 (0 dBFS) without Short overflow.
            val a = abs(samples[i].toInt())
            if (a > peak) peak = a
        }
        if (peak <= 0) return -96.0
        return 20.0 * log10(peak / 32768.0)
    }

    /**
     * Split a (possibly multi-channel interleaved) buffer into per-second
     * RMS windows. [sampleRate] and [channels] describe the layout.
     */
    fun rmsPerSecond(samples: ShortArray, sampleRate: Int, channels: Int): List<Double> {
        require(sampleRate > 0 && channels > 0)
        val windowSamples = sampleRate * channels
        // A buffer of one window or less is measured whole, so an empty buffer throws.
        if (samples.size <= windowSamples) return listOf(rmsDbfs(samples))
        val out = mutableListOf<Double>()
        var i = 0
        while (i < samples.size) {
            // For 8000 Hz stereo the windows hold 16000 samples, so 40000 samples give windows
            // ending at 16000, 32000 and 40000.
            val end = minOf(i + windowSamples, samples.size)
            out.add(rmsDbfs(samples, i, end))
            if (end == samples.size) break
            i = end
        }
        return out
    }

    /**
     * Has *any* audible audio, defined as at least one 1-second window with RMS > -45 dBFS.
     */
    fun hasAudibleAudio(rmsWindowsDbfs: List<Double>): Boolean =
        rmsWindowsDbfs.any { it > WINDOW_ACTIVE_DBFS }

    /** Convenience: format dBFS with one decimal place. */
    fun fmt(dbfs: Double): String = String.format(Locale.US, "%.1f dBFS", dbfs)
}
