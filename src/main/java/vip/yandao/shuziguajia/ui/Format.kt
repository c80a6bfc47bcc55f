/*
 * Turns byte counts, millisecond durations and epoch seconds into short display text, and returns
 * an empty string for zero or negative input.
 */
package vip.yandao.shuziguajia.ui

import java.text.DateFormat
import java.util.Date

object Format {
    fun bytes(v: Long): String = when {
        v >= 1 shl 30 -> "%.1f GB".format(v / 1073741824.0)
        v >= 1 shl 20 -> "%.1f MB".format(v / 1048576.0)
        v >= 1 shl 10 -> "%.1f KB".format(v / 1024.0)
        v > 0 -> "$v B"
        else -> ""
    }

    fun duration(ms: Long): String {
        if (ms <= 0) return ""
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours appear only when nonzero, so 3,725,000 ms gives 1:02:05 while 125,000 ms gives
        // 02:05.
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
    }

    fun date(epochSec: Long): String {
        if (epochSec <= 0) return ""
        return DateFormat.getDateInstance(DateFormat.SHORT).format(Date(epochSec * 1000))
    }
}
