/*
 * Reads the device's shared media through MediaStore and turns each row into a LocalItem, for
 * videos, audio, images and documents. Each query function switches to the IO dispatcher, sorts
 * newest first by modification time, stops at a row limit and returns an empty list on any
 * exception, so a permission failure looks the same as an empty library. searchLocal merges the
 * four queries, the count functions issue ID-only queries, and openWithSystem hands a LocalItem to
 * another app through an ACTION_VIEW intent. The object holds no mutable state; the projections
 * and the document filter are fixed when the object loads.
 */
package vip.yandao.shuziguajia.local

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本机媒体扫描 —— 读取 MediaStore，列出"本机视频/文档/音频/图片"。
 *
 *   - 本机视频：MediaStore.Video
 *   - 本机文档：MediaStore.Files（按扩展名过滤）
 *   - 本机音频：MediaStore.Audio
 *   - 本机图片：MediaStore.Images
 *
 * 权限：
 *   - Android 12 及以下：READ_EXTERNAL_STORAGE
 *   - Android 13+：READ_MEDIA_IMAGES 或 READ_MEDIA_VIDEO
 *
 * 查询出错（包括没权限）时返回空列表。
 */
object LocalMedia {

    /**
     * One row of any category; uri is the collection URI with the id appended, and kind decides
     * which MIME type openWithSystem sends. dateModified comes straight from MediaStore
     * DATE_MODIFIED, which holds seconds since the epoch, and is the only sort key used here.
     */
    data class LocalItem(
        val uri: Uri,
        val id: Long,
        val name: String,
        val size: Long,
        val durationMs: Long,    // 视频/音频有；图片/文档是 0
        val dateModified: Long,
        val bucketName: String,  // 目录 / 专辑 / 相册
        val kind: String,        // "video" / "doc" / "audio" / "image"
    )

    // ── 视频 ──
    private val VIDEO_PROJ = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
    )

    // 按 VIDEO_PROJ 的列顺序读取当前行
    private fun videoFromCursor(c: Cursor): LocalItem {
        /**
         * Column indexes 0 to 5 must match the VIDEO_PROJ order; reordering the projection without
         * changing these reads puts values into the wrong fields.
         */
        val id = c.getLong(0)
        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
        return LocalItem(
            uri = uri, id = id,
            name = c.getString(1) ?: "video-$id",
            size = c.getLong(2),
            durationMs = c.getLong(3),
            dateModified = c.getLong(4),
            bucketName = c.getString(5) ?: "",
            kind = "video",
        )
    }

    /**
     * Returns at most limit videos, newest first; a limit of 0 or below gives an empty list,
     * because the size check fails on the first row.
     */
    suspend fun queryVideos(context: Context, limit: Int = 500): List<LocalItem> = withContext(Dispatchers.IO) {
        // Any exception from the resolver, including a missing read permission, becomes an empty
        // list instead of propagating to the caller.
        runCatching {
            val out = mutableListOf<LocalItem>()
            val cursor = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                VIDEO_PROJ, null, null,
                "${MediaStore.Video.Media.DATE_MODIFIED} DESC",
            )
            // query may return null, which skips the loop and returns the empty list; use closes
            // the cursor even if mapping a row throws.
            cursor?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    out += videoFromCursor(c)
                }
            }
            out
        }.getOrElse { emptyList() }
    }

    // ── 音频 ──
    private val AUDIO_PROJ = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATE_MODIFIED,
        MediaStore.Audio.Media.ALBUM,
        )

    /**
     * Same flow as queryVideos, but rows are mapped inline; the album name fills bucketName and
     * the fallback name is audio-<id>.
     */
    suspend fun queryAudio(context: Context, limit: Int = 500): List<LocalItem> = withContext(Dispatchers.IO) {
        runCatching {
            val out = mutableListOf<LocalItem>()
            val cursor = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                AUDIO_PROJ, null, null,
                "${MediaStore.Audio.Media.DATE_MODIFIED} DESC",
            )
            cursor?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    val id = c.getLong(0)
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                    out += LocalItem(
                        uri = uri, id = id,
                        name = c.getString(1) ?: "audio-$id",
                        size = c.getLong(2),
                        durationMs = c.getLong(3),
                        dateModified = c.getLong(4),
                        bucketName = c.getString(5) ?: "",
                        kind = "audio",
                    )
                }
            }
            out
        }.getOrElse { emptyList() }
    }

    // ── 图片 ──
    private val IMAGE_PROJ = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
    )

    /**
     * IMAGE_PROJ has no duration column, so the indexes shift: DATE_MODIFIED is column 3 and the
     * bucket name column 4, and durationMs is fixed at 0.
     */
    suspend fun queryImages(context: Context, limit: Int = 500): List<LocalItem> = withContext(Dispatchers.IO) {
        runCatching {
            val out = mutableListOf<LocalItem>()
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJ, null, null,
                "${MediaStore.Images.Media.DATE_MODIFIED} DESC",
            )
            cursor?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    val id = c.getLong(0)
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    out += LocalItem(
                        uri = uri, id = id,
                        name = c.getString(1) ?: "img-$id",
                        size = c.getLong(2),
                        durationMs = 0L,
                        dateModified = c.getLong(3),
                        bucketName = c.getString(4) ?: "",
                        kind = "image",
                    )
                }
            }
            out
        }.getOrElse { emptyList() }
    }

    // ── 文档 ── MediaStore.Files 按扩展名过滤，不依赖 MimeType 数据
    private val DOC_EXTS = setOf("pdf", "doc", "docx", "txt", "epub", "mobi", "ppt", "pptx", "xls", "xlsx", "csv", "md", "html", "zip", "rar", "7z")

    /**
     * SQL filter used for counting documents, one LIKE term per extension joined with OR, e.g.
     * DISPLAY_NAME LIKE '%.pdf' OR DISPLAY_NAME LIKE '%.doc'. SQLite LIKE ignores ASCII case, so
     * report.PDF also matches.
     */
    private val DOC_SELECTION = DOC_EXTS.joinToString(" OR ") { "${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE '%.$it'" }

    /**
     * Scans the whole Files collection newest first and filters in Kotlin rather than in SQL.
     * limit counts only accepted documents, so collecting 500 may read many more rows.
     */
    suspend fun queryDocs(context: Context, limit: Int = 500): List<LocalItem> = withContext(Dispatchers.IO) {
        runCatching {
            // The "external" volume name selects the primary shared-storage collection; the same
            // URI is reused below to build each item's URI.
            val collection = MediaStore.Files.getContentUri("external")
            val out = mutableListOf<LocalItem>()
            // RELATIVE_PATH at index 5 becomes bucketName, so documents carry their folder path
            // where the other kinds carry an album or bucket name.
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
            )
            val cursor = context.contentResolver.query(
                collection,
                projection,
                null,
                null,
                "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC",
            )
            cursor?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    // Rows without a name are skipped rather than given a fallback name as in the
                    // other queries.
                    val name = c.getString(1) ?: continue
                    // The extension is the text after the last dot, lowercased: Report.PDF gives
                    // pdf and is kept, archive.tar.gz gives gz and is skipped, and a name without
                    // a dot gives an empty string, which is never in DOC_EXTS.
                    val ext = name.substringAfterLast('.', "").lowercase()
                    if (ext !in DOC_EXTS) continue
                    val id = c.getLong(0)
                    val uri = ContentUris.withAppendedId(collection, id)
                    out += LocalItem(
                        uri = uri, id = id,
                        name = name,
                        size = c.getLong(2),
                        durationMs = 0L,
                        dateModified = c.getLong(3),
                        bucketName = c.getString(5) ?: "",
                        kind = "doc",
                    )
                }
            }
            out
        }.getOrElse { emptyList() }
    }

    /**
     * 本机媒体搜索：每类最多取 1000 条，按文件名（忽略大小写）匹配关键字，
     * 按修改时间倒序，最多返回 [limit] 条。关键字为空时返回空列表。
     */
    suspend fun searchLocal(context: Context, q: String, limit: Int = 100): List<LocalItem> =
        withContext(Dispatchers.IO) {
            // Surrounding spaces are dropped first, so "  trip " searches for trip, and a blank
            // query returns before any MediaStore access.
            val needle = q.trim()
            if (needle.isEmpty()) return@withContext emptyList()

            // 视频/文档/音频/图片一起搜。
            val all = mutableListOf<LocalItem>()
            // Each category is capped at its 1000 newest rows, so an older matching file beyond
            // that cap is not found; the four queries run one after another.
            all += queryVideos(context, limit = 1000)
            all += queryDocs(context, limit = 1000)
            all += queryAudio(context, limit = 1000)
            all += queryImages(context, limit = 1000)

            // Matching is a case-insensitive substring test on the file name only. The merged list
            // is then sorted by dateModified across categories and cut to limit, e.g. 30 matching
            // videos and 90 matching images with limit 100 leave the 100 newest of the 120.
            all
                .filter { it.name.contains(needle, ignoreCase = true) }
                .sortedByDescending { it.dateModified }
                .take(limit)
        }

    // ── 权限检测 ──
    fun hasMediaPermission(context: Context): Boolean {
        // On API 33 and above, either granular media permission is enough; older versions need the
        // single storage read permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    // ── 计数 ──────
    //
    // docs 的 count 用 `DISPLAY_NAME LIKE '%.pdf' OR ...` 过滤，只数 DOC_EXTS 里的扩展名，
    //   与 [queryDocs] 的扩展名判定一致。
    // 视频 / 图片用全量 count。
    private suspend fun countUri(context: Context, uri: Uri, selection: String? = null): Int =
        withContext(Dispatchers.IO) {
            // Queries only the _ID column and returns the cursor's row count; a null cursor or any
            // exception yields 0.
            runCatching {
                context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns._ID),
                    selection,
                    null,
                    null,
                )?.use { it.count } ?: 0
            }.getOrDefault(0)
        }

    /**
     * No selection is passed, so every row of the collection is counted and the result is not
     * capped by the query limit.
     */
    suspend fun countVideos(context: Context): Int = countUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    suspend fun countImages(context: Context): Int = countUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

    /**
     * Counts every matching document with no limit, so the number can exceed what queryDocs
     * returns once it stops at its limit.
     */
    suspend fun countDocs(context: Context): Int = countUri(
        context,
        MediaStore.Files.getContentUri("external"),
        selection = DOC_SELECTION,
    )

    // ── 系统打开 ──
    /**
     * 用系统应用打开本地媒体；启动失败时返回 false。
     */
    fun openWithSystem(context: Context, item: LocalItem): Boolean {
        return try {
            // Video, audio and image items get a wildcard type; any other kind takes a type from
            // its file extension through mimeForName.
            val mime = when (item.kind) {
                "video" -> "video/*"
                "audio" -> "audio/*"
                "image" -> "image/*"
                else -> mimeForName(item.name)
            }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(item.uri, mime)
                // The read grant lets the receiving app open the content URI without holding a
                // media permission itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // A missing handler or any other launch error is caught below and reported as false.
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun mimeForName(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "txt" -> "text/plain"
            "md" -> "text/plain"
            "html" -> "text/html"
            "epub" -> "application/epub+zip"
            "zip" -> "application/zip"
            else -> "*/*"
        }
    }
}
