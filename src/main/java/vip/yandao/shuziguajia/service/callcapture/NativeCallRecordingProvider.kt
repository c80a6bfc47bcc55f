/*
 * Finds call recordings saved by the phone's own dialer. It picks a manufacturer-specific subclass
 * from the Build fields, then scans an optional user-granted SAF folder tree and the MediaStore
 * audio table. Each file is kept only if its lowercased name matches that subclass's patterns, it
 * falls inside a time window, and it is not known to be too short. findAll runs both scans and
 * merges the results, and the providers keep no state between calls.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.ContentUris
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import kotlin.text.Regex

/**
 * 厂商原生通话录音接管层。
 *
 * 每个厂商一个 provider 实现，提供文件夹提示 [folderHint] + 文件名启发式 [namePatterns]；
 * 候选文件来自 MediaStore 扫描，或用户在系统文件管理器授权后给到的 SAF tree URI。
 */
abstract class NativeCallRecordingProvider {

    /** Provider 唯一标识。 */
    abstract val id: String

    /**
     * 在系统文件管理器中需要授权访问的文件夹路径提示。
     */
    abstract val folderHint: String

    /**
     * 该厂商通话录音文件名启发式 regex（小写匹配）。
     */
    open fun namePatterns(): List<Regex> = listOf(
        Regex(".*call.*"),
        Regex(".*通话.*"),
        Regex(".*通話.*"),
        Regex(".*电话.*"),
        Regex(".*電話.*"),
    )

    companion object {
        /** 单文件最小体积：50 KB。 */
        const val MIN_FILE_BYTES: Long = 50_000L
        /** 单文件最小时长：10 秒。 */
        const val MIN_DURATION_MS: Long = 10_000L

        /**
         * 通过 [MediaExtractor] 探测音频文件实际时长（毫秒），取第一条音频轨。
         * 拿不到时长返回 0（调用方按 0 视作"未知"放行）。
         */
        fun probeDurationMs(context: Context, uri: Uri): Long {
            // Any exception from setDataSource or the format reads ends in 0, just like a file
            // with no audio track. Callers therefore cannot tell a failed probe from missing
            // metadata.
            try {
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(context, uri, null)
                    for (i in 0 until ex.trackCount) {
                        val fmt = ex.getTrackFormat(i)
                        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                        if (mime.startsWith("audio/")) {
                            return if (fmt.containsKey(MediaFormat.KEY_DURATION)) {
                                // KEY_DURATION is in microseconds, so 12_345_678 becomes 12_345
                                // ms.
                                fmt.getLong(MediaFormat.KEY_DURATION) / 1000
                            } else 0L
                        }
                    }
                    // Only the first audio track decides the result. A file with no audio track
                    // gives 0.
                    return 0L
                } finally {
                    // A failing release is swallowed so it cannot reach the outer catch and turn
                    // an already found duration into 0.
                    runCatching { ex.release() }
                }
            } catch (e: Exception) {
                return 0L
            }
        }

        // The first matching branch wins, so order matters. A device whose maker contains "huawei"
        // but whose brand is "honor" gets HonorProvider, and a brand of "oneplus" or "realme" gets
        // OppoProvider. Samsung is tested on the maker only.
        fun forDevice(context: Context): NativeCallRecordingProvider {
            val maker = Build.MANUFACTURER.orEmpty().lowercase()
            val brand = Build.BRAND.orEmpty().lowercase()
            return when {
                maker.contains("samsung") -> SamsungProvider()
                maker.contains("xiaomi") ||
                    brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") -> XiaomiProvider()
                maker.contains("oppo") || brand.contains("oppo") ||
                    brand.contains("realme") || brand.contains("oneplus") -> OppoProvider()
                maker.contains("vivo") || brand.contains("vivo") || brand.contains("iqoo") -> VivoProvider()
                maker.contains("honor") || brand.contains("honor") || brand.contains("hihonor") -> HonorProvider()
                maker.contains("huawei") || brand.contains("huawei") -> HuaweiProvider()
                maker.contains("google") || brand.contains("google") -> PixelProvider()
                else -> OtherProvider()
            }
        }

        /**
         * 一步扫描：先扫描 SAF tree（若传入），再扫描 MediaStore。
         * 返回合并去重后的候选列表（按文件名+大小去重）。
         */
        fun findAll(
            context: Context,
            treeUri: Uri?,
            windowStartMs: Long,
            windowEndMs: Long,
        ): List<NativeRecordingCandidate> {
            // The provider is chosen afresh on every call and is not cached.
            val provider = forDevice(context)
            val fromSaf = treeUri?.let { provider.findBySafTree(context, it, windowStartMs, windowEndMs) } ?: emptyList()
            val fromMs = provider.findByMediaStore(context, windowStartMs, windowEndMs)
            // The merge key is the pair (size, name). SAF entries are always kept, and only
            // MediaStore entries whose key already came from SAF are dropped. Duplicates inside
            // one source stay, and the result lists SAF entries first, then MediaStore ones.
            val seen = fromSaf.map { it.sizeBytes to it.displayName }.toMutableSet()
            return fromSaf + fromMs.filter { (it.sizeBytes to it.displayName) !in seen }
        }
    }

    /**
     * 按 date_added 时间窗扫描 MediaStore 音频：文件名命中 [namePatterns]，
     * 且时长不落在 [1, MIN_DURATION_MS) 之内的作为候选。
     */
    fun findByMediaStore(
        context: Context,
        windowStartMs: Long,
        windowEndMs: Long,
    ): List<NativeRecordingCandidate> {
        val out = ArrayList<NativeRecordingCandidate>()
        // DATE_ADDED is in seconds, and the window is widened 1 s before and 60 s after. For
        // example, 10_500..70_000 ms becomes 9..130 s.
        val startSec = windowStartMs / 1000L - 1
        val endSec = windowEndMs / 1000L + 60
        try {
            // Column indexes below follow the projection order, from 0 (_ID) to 6 (DURATION). A
            // null cursor yields an empty list. An exception ends the scan but keeps the rows
            // already added.
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.DURATION,
                ),
                "${MediaStore.Audio.Media.DATE_ADDED} BETWEEN ? AND ?",
                arrayOf(startSec.toString(), endSec.toString()),
                "${MediaStore.Audio.Media.DATE_ADDED} DESC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(1) ?: continue
                    if (!matchesHeuristic(name)) continue
                    // 时长下限：1 ≤ duration < MIN_DURATION_MS 视为太短，丢弃。
                    // duration 列为 0 或 null 时直接放行。
                    val durationMs = if (c.isNull(6)) 0L else c.getLong(6)
                    // For example, 9_999 ms is skipped while 0 ms and 10_000 ms are kept. Unlike
                    // the SAF path, no size floor applies here.
                    if (durationMs in 1 until MIN_DURATION_MS) continue
                    val id = c.getLong(0)
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    out.add(
                        NativeRecordingCandidate(
                            uri = uri,
                            displayName = name,
                            sizeBytes = c.getLong(2),
                            mime = c.getString(3) ?: "audio/*",
                            dateAddedMs = c.getLong(4) * 1000L,
                            lastModifiedMs = c.getLong(5) * 1000L,
                            durationMs = durationMs,
                            source = "MEDIASTORE",
                        ),
                    )
                }
            }
        } catch (e: Exception) {
        }
        return out
    }

    /** 文件名（小写）命中任一 [namePatterns] 即返回 true。 */
    private fun matchesHeuristic(name: String): Boolean {
        // Patterns are tested against the lowercased name, so uppercase Latin letters in a pattern
        // never match. With the leading and trailing .* these patterns act as plain substring
        // tests.
        val n = name.lowercase()
        return namePatterns().any { it.containsMatchIn(n) }
    }

    fun findBySafTree(
        context: Context,
        treeUri: Uri,
        windowStartMs: Long,
        windowEndMs: Long,
    ): List<NativeRecordingCandidate> {
        val out = ArrayList<NativeRecordingCandidate>()
        // treeUri must be a tree URI. This call sits outside any try, so an exception from it
        // reaches the caller.
        val treeId = DocumentsContract.getTreeDocumentId(treeUri)
        walkSaf(context, treeUri, treeId, 0, windowStartMs, windowEndMs, out)
        // Results are ordered newest-modified first after the whole walk.
        return out.sortedByDescending { it.lastModifiedMs }
    }

    private fun walkSaf(
        context: Context,
        treeUri: Uri,
        docId: String,
        depth: Int,
        windowStartMs: Long,
        windowEndMs: Long,
        out: MutableList<NativeRecordingCandidate>,
    ) {
        // The root's children are walked at depth 0 and recursion stops past depth 4, giving five
        // folder levels. The 200 cap is checked only on entering a folder, so one folder can push
        // the list past it.
        if (depth > 4 || out.size > 200) return
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        try {
            // Each folder is one query and sits in its own try. A failure inside a subfolder stops
            // only that subfolder, and the parent keeps iterating.
            context.contentResolver.query(childUri, projection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val docIdChild = c.getString(0) ?: continue
                    val name = c.getString(1) ?: continue
                    val mime = c.getString(2) ?: continue
                    val mtime = c.getLong(3)
                    val size = c.getLong(4)
                    when (mime) {
                        DocumentsContract.Document.MIME_TYPE_DIR -> walkSaf(context, treeUri, docIdChild, depth + 1, windowStartMs, windowEndMs, out)
                        else -> {
                            if (!isAudioDoc(name, mime)) continue
                            if (!matchesHeuristic(name)) continue
                            // The range is inclusive, from 2 minutes before the window start to 5
                            // minutes after its end. For example, a window of 100_000..200_000
                            // accepts mtime values from -20_000 to 500_000.
                            if (mtime !in (windowStartMs - 120_000)..(windowEndMs + 300_000)) continue
                            // The 50 KB floor applies only on the SAF path.
                            if (size < MIN_FILE_BYTES) continue
                            val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docIdChild)
                            // SAF 走 ContentResolver 不像 MediaStore DURATION 拿得到，单独 probe 一次。
                            // MediaExtractor 只解析容器元数据不解码音频，轻量可控。
                            val durationMs = probeDurationMs(context, fileUri)
                            // This uses the same too-short rule as MediaStore, where 0 from a
                            // failed probe passes.
                            if (durationMs in 1 until MIN_DURATION_MS) continue
                            // SAF gives no add time, so both dateAddedMs and lastModifiedMs take
                            // the document's last-modified value.
                            out.add(
                                NativeRecordingCandidate(
                                    uri = fileUri,
                                    displayName = name,
                                    sizeBytes = size,
                                    mime = mime,
                                    dateAddedMs = mtime,
                                    lastModifiedMs = mtime,
                                    durationMs = durationMs,
                                    source = "SAF",
                                ),
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun isAudioDoc(name: String, mime: String): Boolean {
        // The extension is the text after the last dot, or empty if there is none. Either a listed
        // extension or an audio/ MIME type is enough, so an .mp3 with a generic MIME type still
        // passes.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in setOf("m4a", "mp3", "amr", "3gp", "aac", "wav", "ogg", "opus", "flac") ||
            mime.startsWith("audio/")
    }
}
