package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import vip.yandao.shuziguajia.DataOsApp
import kotlin.math.abs
import kotlin.math.min

class PlayerViewModel(private val app: DataOsApp) : ViewModel() {

    private val state = MutableStateFlow(UiState())

    private fun applySubTiming(src: File, offsetMs: Long, drift: SubDrift?): File {
        // With no offset and no drift, no file is written and the source is used as is.
        if (offsetMs == 0L && drift == null) return src
        val ext = src.extension.lowercase()
        // Other subtitle formats pass through without retiming.
        if (ext !in listOf("srt", "vtt", "ass", "ssa")) return src
        val offMs = offsetMs.toDouble()
        // scale*t + offsetSec → ms, then add
        // global offset; both compose into one map sec → sec.
        val map: (Double) -> Double = { t ->
            val tAdjMs = ((drift?.scale ?: 1.0) * t + (drift?.offsetSec ?: 0.0)) * 1000.0 + offMs
            tAdjMs.coerceAtLeast(0.0) / 1000.0
        }
        val text = src.readText(Charsets.UTF_8)
        val out = if (ext == "srt" || ext == "vtt") {
            // The captured separator is written back, so SRT keeps its comma and VTT keeps its
            // dot.
            Regex("(\\d{2}):(\\d{2}):(\\d{2})([,.])(\\d{3})").replace(text) { m ->
                val sec = hmsToSec(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[5])
                fmtHmsTs(map(sec), m.groupValues[4])
            }
        } else {
            // ASS hours may have any number of digits, and the fraction is in centiseconds.
            Regex("(\\d+):(\\d{2}):(\\d{2})[.](\\d{2})").replace(text) { m ->
                val sec = m.groupValues[1].toDouble() * 3600 +
                    m.groupValues[2].toDouble() * 60 + m.groupValues[3].toDouble() + m.groupValues[4].toDouble() / 100.0
                fmtAssTs(map(sec))
            }
        }
        val tag = if (drift != null) "fix" else "off"
        // The output sits next to the source with a fix- or off- prefix and is overwritten on each
        // call.
        val dst = File(src.parentFile, tag + "-" + src.nameWithoutExtension + "." + src.extension)
        dst.writeText(out, Charsets.UTF_8)
        return dst
    }

    private fun hmsToSec(h: String, m: String, s: String, ms: String): Double =
        h.toInt() * 3600.0 + m.toInt() * 60.0 + s.toInt() + ms.toInt() / 1000.0

    private fun fmtHmsTs(sec: Double, sep: String): String {
        // Rounds to whole milliseconds and clamps negatives. For example, 3725.5 s becomes
        // 01:02:05,500 (or .500).
        val t = Math.round(sec * 1000).coerceAtLeast(0)
        return "%02d:%02d:%02d%s%03d".format(Locale.US, t / 3600000, (t % 3600000) / 60000, (t % 60000) / 1000, sep, t % 1000)
    }

    private fun fmtAssTs(sec: Double): String {
        // ASS timestamps: H:MM:SS.cs (centiseconds).
        val cs = Math.round(sec * 100).coerceAtLeast(0)
        // For example, 3725.5 s gives cs 372550, which formats as 1:02:05.50.
        return "%d:%02d:%02d.%02d".format(Locale.US, cs / 360000, (cs % 360000) / 6000, (cs % 6000) / 100, cs % 100)
    }

    private fun parseSubCues(f: File): List<SubCue> {
        // Any read or parse error yields an empty list, which callers report as a parse failure.
        return try {
            val content = f.readText(Charsets.UTF_8)
            when (f.extension.lowercase()) {
                "ass", "ssa" -> content.lineSequence()
                    .filter { it.startsWith("Dialogue:") }
                    .mapNotNull { line ->
                        val parts = line.substringAfter(':').split(',')
                        // The ten fields are Layer, Start, End, Style, Name, three margins, Effect
                        // and Text. The text is rejoined because it may contain commas.
                        if (parts.size < 10) return@mapNotNull null
                        val start = assT(parts[1]); val end = assT(parts[2])
                        val text = parts.drop(9).joinToString(",")
                            .replace(Regex("\\{[^}]*}"), "").replace(Regex("\\\\[Nn]"), " ").trim()
                        SubCue(start, end, text)
                    }.toList()
                else -> {
                    val matches = Regex("(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d{2}):(\\d{2}):(\\d{2})[,.](\\d{3})")
                        .findAll(content).toList()
                    matches.mapIndexed { i, m ->
                        val start = hmsToSec(m.groupValues[1], m.groupValues[2], m.groupValues[3], m.groupValues[4])
                        val end = hmsToSec(m.groupValues[5], m.groupValues[6], m.groupValues[7], m.groupValues[8])
                        // The cue body is everything between this timing line and the next one, or
                        // the end of the file.
                        val tail = content.substring(m.range.last + 1,
                            if (i + 1 < matches.size) matches[i + 1].range.first else content.length)
                        // Drop trailing blank lines and the next cue's number, then join the remaining lines.
                        val lines = tail.lines()
                        val block = lines.dropLastWhile { it.isBlank() || Regex("\\d+").matches(it.trim()) }
                            .filter { it.isNotBlank() }
                            .joinToString(" / ").trim()
                        SubCue(start, end, block)
                    }
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun assT(s: String): Double {
        // Returns 0.0 when the field holds no timestamp.
        val m = Regex("(\\d+):(\\d{1,2}):(\\d{2})[.](\\d{2})").find(s.trim()) ?: return 0.0
        return m.groupValues[1].toInt() * 3600.0 + m.groupValues[2].toInt() * 60.0 +
            m.groupValues[3].toInt() + m.groupValues[4].toInt() / 100.0
    }

    // Resolve the on-disk raw subtitle file for the currently-selected external track (rawIndex).
    // Returns null when no external track is selected or its file is missing.
    private fun currentRawSubFile(): File? {
        val value = state.value
        val track = value.selectedTextTrack ?: return null
        if (!track.startsWith("ext-")) return null
        // External tracks are identified as "ext-<n>", where n is the raw file index.
        val rawIndex = track.removePrefix("ext-").toIntOrNull() ?: return null
        // Find the raw- file by rawIndex, whatever its extension.
        return File(app.cacheDir, "subs").listFiles()
            ?.firstOrNull { it.name.startsWith("raw-${value.source?.assetId ?: 0L}-${rawIndex}.") }
    }

    // Snapshot the subtitle at the current play position as anchor A or B.
    // Finds the cue whose time span contains the current time, or the nearest one.
    fun captureSubAnchor(which: String) {
        val s = state.value
        val rawSub = currentRawSubFile() ?: run {
            state.value = s.copy(subDriftNotice = null, subDriftError = "漂移校正仅支持外挂字幕：请先在上方选择外挂字幕轨")
            return
        }
        val cues = parseSubCues(rawSub)
        if (cues.isEmpty()) {
            state.value = s.copy(subDriftNotice = null, subDriftError = "字幕解析失败，无法定位条目")
            return
        }
        // 当前画面时间要还原回“原始（未校正）字幕时间轴”才能与 cue.startSec 同系比较。
        // 校正变换为 t_sub = (u - subOffsetMs/1000 - subDrift.offsetSec) / subDrift.scale，
        // 先用全局延迟再用漂移。再找包含它的 cue；找不到则取最近者。
        val actualSec = s.positionMs / 1000.0
        val actualCorrected = actualSec - s.subOffsetMs / 1000.0
        val correctedAfterDrift = actualCorrected - (s.subDrift?.offsetSec ?: 0.0)
        val underlyingSec = correctedAfterDrift / (s.subDrift?.scale ?: 1.0)
        // A 0.2 s margin on both sides still counts a cue as spanning when the position is
        // slightly before its start or after its end.
        var bestIdx = cues.indexOfFirst { underlyingSec >= it.startSec - 0.2 && underlyingSec <= it.endSec + 0.2 }
        if (bestIdx < 0) {
            // No cue spans now: pick the one whose start or end is nearest.
            bestIdx = cues.indices.minByOrNull { i ->
                val c = cues[i]; min(abs(c.startSec - underlyingSec), abs(c.endSec - underlyingSec))
            } ?: return
        }
        // The anchor pairs the cue's raw start time with the uncorrected on-screen time, which is
        // what the drift fit needs.
        setSubAnchor(which, bestIdx, cues, actualSec)
    }

    // Move an existing anchor to a neighbouring cue, keeping its actual time.
    fun nudgeSubAnchor(which: String, delta: Int) {
        val s = state.value
        val rawSub = currentRawSubFile() ?: return
        val cues = parseSubCues(rawSub)
        if (cues.isEmpty()) return
        val cur = (if (which == "A") s.subAnchorA else s.subAnchorB) ?: return
        val startIdx = cur.cueIndex + delta
        // Nudging past the first or last cue stays on that cue, and the anchor's actual time is
        // kept.
        val newIdx = startIdx.coerceIn(0, cues.size - 1)
        setSubAnchor(which, newIdx, cues, cur.actualSec)
    }

    private fun setSubAnchor(which: String, cueIdx: Int, cues: List<SubCue>, actualSec: Double) {
        val cue = cues.getOrNull(cueIdx) ?: return
        val cur = state.value
        val a = SubAnchor(subSec = cue.startSec, actualSec = actualSec,
            cueIndex = cueIdx, text = cue.text.take(60))
        state.value = when (which) {
            "A" -> cur.copy(subAnchorA = a)
            else -> cur.copy(subAnchorB = a)
        }
    }

    // Compute the drift from the two anchors and re-process the current external track.
    fun applySubDrift(aSub: Double?, aAct: Double?, bSub: Double?, bAct: Double?) {
        val s = state.value
        val rawSub = currentRawSubFile() ?: run {
            state.value = s.copy(subDriftNotice = null, subDriftError = "漂移校正仅支持外挂字幕：请先在上方选择外挂字幕轨")
            return
        }
        val as_ = subDriftNum(aSub); val aa = subDriftNum(aAct)
        val bs = subDriftNum(bSub); val ba = subDriftNum(bAct)
        if (as_ == null || aa == null || bs == null || ba == null) {
            subDriftFail("锚点数值无效（应为 0 ~ 172800 秒，可输小数）"); return
        }
        if (abs(bs - as_) < 1.0) {
            subDriftFail("两个锚点的字幕时间间隔需 ≥ 1 秒（开头校一次、靠后再校一次）"); return
        }
        // The 1 s gap checked above keeps this divisor away from zero.
        val scale = (ba - aa) / (bs - as_)
        // 只拦下明显病态值（无穷/零/负/离谱），不用精度阈值：
        // 「8 ppm」是真实微漂移；精度已靠锚点间隔≥1，阈值再卡断了小漂移。
        if (!scale.isFinite() || scale <= 0.5 || scale >= 2.0) {
            subDriftFail("漂移比例异常（×${"%.4f".format(Locale.US, scale)}），正常字幕应在 0.5 ~ 2.0；请核对两个锚点对准的台词")
            return
        }
        // Offset solves aa = scale*as_ + offsetSec, the same form the timing map applies. For
        // example, A at 10 s sub / 12 s actual and B at 1010 s / 1013 s give scale 1.001 and
        // offset 1.99 s.
        val offsetSec = aa - scale * as_
        val drift = SubDrift(scale, offsetSec, rawSub.name, s.subAnchorA, s.subAnchorB)
        // Starts from the current state rather than s, while the anchors are still taken from s.
        state.value = state.value.copy(
            subDrift = drift,
            subDriftNotice = "已校正：缩放 ×${"%.6f".format(Locale.US, scale)}（%+d ppm），整体偏移 ${if (drift.offsetMs >= 0) "+" else ""}${drift.offsetMs}ms",
            subDriftError = null,
        )
        persistSubDrift()
        // Re-select the current external subtitle so the new timing is applied.
        val track = s.selectedTextTrack?.takeIf { it.startsWith("ext-") }
        track?.removePrefix("ext-")?.toIntOrNull()?.let { selectExternalSub(it) }
    }
}
