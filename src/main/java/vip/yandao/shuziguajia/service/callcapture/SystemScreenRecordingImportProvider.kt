/*
 * Finds recent video files in a user-granted document tree, copies a chosen one into
 * EvidenceVault, and analyzes a single video without writing to it. listNew starts a recursive
 * walk at the tree root; the walk adds matching files to one shared list, and listNew sorts that
 * list newest first. import_ streams the source into a ".part" file in the vault directory and
 * registers it through EvidenceVault.add, deleting the partial file if any step throws. analyze
 * reads track facts with a MediaExtractor and selects the first audio track. decodeAudioHead then
 * runs a MediaCodec until it holds about capMs of 16-bit PCM, which AudioAnalysis turns into
 * per-second RMS, a peak level and an audibility verdict.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import vip.yandao.shuziguajia.local.EvidenceVault

/**
 * 从用户授权的 SAF 目录树中发现并导入录屏视频。
 *
 * 设计要点：
 * - 递归扫描（深度上限 3），候选累计超过 100 个后不再深入；
 * - 导入时复制到 [EvidenceVault] 私有目录，不删除、不改写原录屏文件；
 * - 单视频文件级只读分析（容器时长 / 轨道 / 音频电平）供导入前预览与可听音频判定。
 */
object SystemScreenRecordingImportProvider {

    /** 候选视频文件（落 SAF 树内）。[displayName] 是文件名；[uri] 用来 import_。*/
    data class NewRecording(val uri: Uri, val displayName: String, val sizeBytes: Long, val lastModifiedMs: Long)

    /**
     * Compared against the lowercased extension, so "clip.MOV" matches; a file also qualifies when
     * its MIME type starts with "video/".
     */
    private val VIDEO_EXTS = setOf("mp4", "webm", "mkv", "3gp", "mov")
    /**
     * Files below this size are skipped whatever their type, so a 99,999-byte mp4 is never listed.
     */
    private const val MIN_FILE_BYTES = 100_000L

    /**
     * 扫描给定 SAF 目录树（调用方自行授权过的）发现疑似录屏（mtime > [sinceMs]），按修改时间倒序返回。
     * 不持久化 tree uri。
     */
    fun listNew(context: Context, treeUri: Uri, sinceMs: Long): List<NewRecording> {
        val out = mutableListOf<NewRecording>()
        // The root document gets depth 0, so only directories at depths 0 to 3 are listed.
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        walk(context, treeUri, rootDocId, depth = 0, sinceMs, out)
        // walk appends rows in cursor order, so newest-first ordering comes only from this single
        // sort.
        return out.sortedByDescending { it.lastModifiedMs }
    }

    private fun walk(
        context: Context,
        treeUri: Uri,
        docId: String,
        depth: Int,
        sinceMs: Long,
        out: MutableList<NewRecording>
    ) {
        // Both limits are checked only on entry. A directory already being listed still adds all
        // its matches, so the list can grow past 100; the check only stops further directories
        // from being opened.
        if (depth > 3 || out.size > 100) return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        // The cursor is read by position 0 to 4, so this column order must match the getString and
        // getLong indexes below.
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE
        )
        // A failed query or cursor read skips the rest of this directory only. Nested calls have
        // their own try, so a failure deeper down does not stop the parent listing.
        try {
            context.contentResolver.query(children, projection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Rows missing an id, a name or a MIME type are ignored.
                    val childDocId = c.getString(0) ?: continue
                    val name = c.getString(1) ?: continue
                    val mime = c.getString(2) ?: continue
                    val lastMod = c.getLong(3)
                    val size = c.getLong(4)
                    // Directories are descended regardless of their size or modification time;
                    // only files are filtered.
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        walk(context, treeUri, childDocId, depth + 1, sinceMs, out)
                    } else if (size >= MIN_FILE_BYTES && lastMod > sinceMs) {
                        // A name with no dot gives an empty extension, which matches nothing, so
                        // only the MIME type can admit it.
                        val ext = name.substringAfterLast('.', "").lowercase()
                        if (ext in VIDEO_EXTS || mime.startsWith("video/")) {
                            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId)
                            out.add(NewRecording(docUri, name, size, lastMod))
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // 查询失败时跳过该目录
        }
    }

    /**
     * 把所选 URI 复制进 [EvidenceVault]，返回新 Item。
     * **不删除源文件**。
     *
     * 类型固定 `IMPORTED_VIDEO`，mime 固定 `video/mp4`；[lastModifiedObserved] > 0 时作为观测时间，
     * 否则取当前时刻。登记失败时删除已复制的临时文件。
     */
    fun import_(
        context: Context,
        uri: Uri,
        durationMs: Long,
        extra: String,
        deviceId: String,
        appVersion: String,
        retentionDays: Int = 7,
        lastModifiedObserved: Long = 0L
    ): EvidenceVault.EvidenceItem {
        val dir = EvidenceVault.dir(context)
        // The ".part" name keeps the unfinished copy apart from regular vault files until
        // EvidenceVault.add receives it.
        val tmp = File(dir, EvidenceVault.newFileName("mp4") + ".part")
        return try {
            // A null stream becomes an IllegalStateException, so the catch below also runs and
            // removes the temp file.
            context.contentResolver.openInputStream(uri)
                ?.use { input -> FileOutputStream(tmp).use { output -> input.copyTo(output) } }
                ?: throw IllegalStateException("无法读取所选文件")
            // An observed time of zero or less falls back to the current time. The type
            // "IMPORTED_VIDEO" and MIME "video/mp4" are used whatever the source container is.
            EvidenceVault.add(
                context, tmp,
                "IMPORTED_VIDEO",
                "video/mp4",
                durationMs,
                "",
                retentionDays,
                deviceId,
                appVersion,
                if (lastModifiedObserved > 0L) lastModifiedObserved else System.currentTimeMillis(),
                extra
            )
        } catch (e: Exception) {
            // The delete is wrapped so that a delete failure cannot replace the original
            // exception, which is rethrown to the caller.
            runCatching { tmp.delete() }
            throw e
        }
    }

    /**
     * 单视频文件级分析结果 —— 时长 / 轨道 / 音频电平指标。
     *
     * @property hasVideoTrack 是否带视频轨
     * @property hasAudioTrack 是否带音频轨
     * @property audioRmsDbfs 已分析音频段逐秒 RMS（dBFS）中的最小值；未解码出音频 → null
     * @property audioPeakDbfs 同段峰值电平（dBFS）；未解码出音频 → null
     * @property audible 由 [AudioAnalysis.hasAudibleAudio] 对逐秒 RMS 判定；未解码出音频 → null
     * @property sampleRate 音频轨格式中的采样率（缺失为 0）
     * @property channels 音频轨格式中的声道数（缺失为 0）
     * @property analyzedMs 实际分析的音频时长
     */
    data class Analysis(
        val uri: Uri,
        val displayName: String,
        val durationMs: Long,
        val hasVideoTrack: Boolean,
        val hasAudioTrack: Boolean,
        val audioRmsDbfs: Double?,
        val audioPeakDbfs: Double?,
        val audible: Boolean?,
        val sampleRate: Int,
        val channels: Int,
        val analyzedMs: Long
    )

    /**
     * 对**单个**录屏视频文件做只读分析。
     *
     * - 时长 / 轨道：`MediaExtractor` 只读查询；
     * - 音频：对第一条音频轨解码前 [analyzeCapMs]，算逐秒 RMS（dBFS）+ 峰值（dBFS）+ 可听性判定。
     *   只读取源文件，绝不写回。
     */
    fun analyze(context: Context, uri: Uri, analyzeCapMs: Long = ANALYSIS_CAP_MS): Analysis {
        /**
         * The extractor is released in the finally block even when setDataSource throws.
         */
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            var videoTrack = false
            var audioTrack = false
            var audioMime = ""
            var sampleRate = 0
            var channels = 0
            var durationMs = 0L
            // The flags admit only the first video track and the first audio track; later tracks
            // of either kind are ignored.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                when {
                    mime.startsWith("video/") && !videoTrack -> {
                        videoTrack = true
                        if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                            // Track durations are in microseconds. The larger value across the two
                            // tracks wins: video 60,000,000 µs and audio 59,980,000 µs give 60,000
                            // ms.
                            durationMs = max(durationMs, fmt.getLong(MediaFormat.KEY_DURATION) / 1_000L)
                        }
                    }
                    mime.startsWith("audio/") && !audioTrack -> {
                        // Only the audio track is selected, so readSampleData in decodeAudioHead
                        // returns audio samples alone.
                        extractor.selectTrack(i)
                        audioTrack = true
                        audioMime = mime
                        // These are container values, 0 when absent; they are reported as is, even
                        // if the decoder later reports different ones.
                        sampleRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                            fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
                        channels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                            fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0
                        if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                            durationMs = max(durationMs, fmt.getLong(MediaFormat.KEY_DURATION) / 1_000L)
                        }
                    }
                }
            }
            var rms: Double? = null
            var peak: Double? = null
            var audible: Boolean? = null
            var analyzedMs = 0L
            if (audioTrack) {
                val head = decodeAudioHead(extractor, audioMime, analyzeCapMs)
                if (head != null && head.samples.isNotEmpty()) {
                    // decodeAudioHead returns a head only with a positive rate and channel count,
                    // so the decoder's values are the ones used here. The coerceAtLeast guard
                    // still keeps the divisor non-zero.
                    val sr = if (head.sampleRate > 0) head.sampleRate else sampleRate
                    val ch = (if (head.channels > 0) head.channels else channels).coerceAtLeast(1)
                    // 逐秒 RMS 取最小值；可听性按逐秒 RMS 判定
                    val perSecondRms = AudioAnalysis.rmsPerSecond(head.samples, sr, ch)
                    // The quietest second is reported, so a single silent second pulls this value
                    // down even if the rest is loud.
                    rms = perSecondRms.min()
                    peak = AudioAnalysis.peakDbfs(head.samples)
                    audible = AudioAnalysis.hasAudibleAudio(perSecondRms)
                    // Multiplying before dividing keeps precision: 1,323,000 interleaved samples
                    // at 44,100 Hz stereo give 1,000 × 1,323,000 / 88,200 = 15,000 ms.
                    analyzedMs = 1_000L * head.samples.size / (sr * ch)
                }
            }
            return Analysis(
                uri = uri,
                displayName = queryDisplayName(context, uri),
                durationMs = durationMs,
                hasVideoTrack = videoTrack,
                hasAudioTrack = audioTrack,
                audioRmsDbfs = rms,
                audioPeakDbfs = peak,
                audible = audible,
                sampleRate = sampleRate,
                channels = channels,
                analyzedMs = analyzedMs
            )
        } finally {
            runCatching { extractor.release() }
        }
    }

    /** 仅解码前 [capMs] 的音频，不解码整段；任何解码异常都返回 null。 */
    private fun decodeAudioHead(ex: MediaExtractor, mime: String, capMs: Long): PcmHead? {
        // Returns null without creating a codec when CallMergeEngine.canDecodeAudio rejects the
        // MIME type.
        if (!CallMergeEngine.canDecodeAudio(mime)) return null
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (_: Exception) {
            return null
        }
        try {
            // 取第一条音频轨的 format
            var fmt: MediaFormat? = null
            // The scan picks the first track whose MIME type starts with "audio/", the same rule
            // analyze used, so the decoder is configured for the track that was selected.
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    fmt = f
                    break
                }
            }
            val localFmt = fmt ?: return null
            codec.configure(localFmt, null, null, 0)
            codec.start()

            val out = ArrayList<ShortArray>(64)
            var sampleRate = if (localFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                localFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
            var channels = if (localFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                localFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0
            val info = MediaCodec.BufferInfo()
            var produced = 0L
            var eos = false
            var inputEos = false
            // Input and output share one loop with 10 ms timeouts, so the codec is fed and drained
            // in turn.
            while (!eos) {
                if (!inputEos) {
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val buf = codec.getInputBuffer(inputIndex)!!
                        // A negative size means the track is exhausted: one empty buffer with the
                        // end-of-stream flag is queued, and input stops.
                        val size = ex.readSampleData(buf, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEos = true
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                when (val outIndex = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f = codec.outputFormat
                        // The decoder's output format replaces the container rate and channel
                        // count, since the two can differ.
                        sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> { /* no-op */ }
                    else -> if (outIndex >= 0) {
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                        // Output that arrives before a known rate and channel count is dropped,
                        // but its buffer is still released below.
                        if (info.size > 0 && sampleRate > 0 && channels > 0) {
                            // The bytes are read as 16-bit samples. The buffer position is set to
                            // info.offset first because asShortBuffer starts at the current
                            // position.
                            val out16 = ShortArray(info.size / 2)
                            val buf = codec.getOutputBuffer(outIndex)!!
                            buf.position(info.offset)
                            buf.asShortBuffer().get(out16)
                            out.add(out16)
                            produced += out16.size
                            // Interleaved samples are converted to milliseconds. At 48,000 Hz
                            // stereo with a 30,000 ms cap, decoding stops once 2,880,000 shorts
                            // are held. The check runs after whole buffers, so the head can
                            // slightly exceed the cap.
                            val secMs = produced * 1_000L / (sampleRate * channels)
                            if (secMs >= capMs) eos = true
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                    }
                }
            }
            // The exception is caught by this method's own catch, so "no audio produced" becomes a
            // null result.
            if (sampleRate <= 0 || channels <= 0 || produced <= 0) {
                throw IllegalArgumentException("解码无音频输出")
            }
            // The chunks are joined into one contiguous array, sized by the running sample count.
            val flat = ShortArray(produced.toInt())
            var pos = 0
            for (arr in out) {
                arr.copyInto(flat, pos)
                pos += arr.size
            }
            return PcmHead(flat, sampleRate, channels)
        } catch (_: Exception) {
            return null
        } finally {
            // Stop and release are wrapped separately, so a failed stop still releases the codec.
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
    }

    /**
     * Holds interleaved samples with the decoder-reported rate and channel count; a returned
     * instance always has positive values for both and at least one sample.
     */
    private class PcmHead(
        val samples: ShortArray,
        val sampleRate: Int,
        val channels: Int
    )

    private fun queryDisplayName(context: Context, uri: Uri): String {
        /**
         * A failed query yields null, and the lookup falls through to the URI's last path segment.
         */
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        }.getOrNull()
            ?.use { c ->
                if (!c.moveToFirst()) return@use
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val n = c.getString(idx)
                    if (n != null) return n
                }
            }
        /**
         * "?" is returned only when the URI has no path segment.
         */
        return uri.lastPathSegment ?: "?"
    }

    /** 默认音频分析时长上限。 */
    private const val ANALYSIS_CAP_MS = 30_000L
}
