/*
 * Brings shared, picked, media-library and folder-scanned media into the evidence vault through
 * one copy routine. Each entry point gathers content or file URIs and passes them one at a time to
 * importUri. importUri streams each URI into a ".part" file in the inbox while hashing it with
 * SHA-256, checks the copied size against what the provider reported, then hands the file to
 * EvidenceVault.add and compares the vault's hash with its own. Folder scanning keeps its
 * authorized tree URIs and the last scan time in private SharedPreferences, and the batch entry
 * points call cleanStaleInbox after importing.
 */
package vip.yandao.shuziguajia.wechatmedia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.local.LocalMedia

/**
 * 微信媒体导入
 */
object WechatMediaImport {

    // ─── 入口 1：分享导入（ACTION_SEND）──────────────────────────────────

    fun inboxDir(context: Context): File =
        File(EvidenceVault.dir(context), "inbox").apply { mkdirs() }

    /**
     * Deletes only regular ".part" files in the inbox whose last-modified time is older than seven
     * days. It returns how many files were actually removed; a failed delete is not counted.
     */
    fun cleanStaleInbox(context: Context): Int {
        // 7 * 24 * 3600_000L = 604,800,000 ms. The Long literal keeps the whole product in Long
        // arithmetic.
        val cutoff = System.currentTimeMillis() - 7 * 24 * 3600_000L
        var cleaned = 0
        inboxDir(context).listFiles()?.forEach { f ->
            if (f.isFile && f.name.endsWith(".part") && f.lastModified() < cutoff) {
                // A delete that throws is treated as false, so one unremovable file does not stop
                // the loop.
                if (runCatching { f.delete() }.getOrDefault(false)) cleaned++
            }
        }
        return cleaned
    }

    /**
     * Returns true only for a send or send-multiple intent that carries at least one content or
     * file URI.
     */
    fun isSharedMediaIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return false
        return extractSharedUris(intent).isNotEmpty()
    }

    /**
     * Merges EXTRA_STREAM with the clip data items. The LinkedHashSet keeps first-seen order and
     * drops a URI that appears in both places, so it yields one import instead of two.
     */
    fun extractSharedUris(intent: Intent): List<Uri> {
        val uris = LinkedHashSet<Uri>()
        if (intent.action == Intent.ACTION_SEND) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris += it }
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris += it }
        }
        // Clip data is also read, so URIs that are carried only there are still collected.
        intent.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) cd.getItemAt(i).uri?.let { uris += it }
        }
        // 只接受文件/内容 URI
        return uris.filter { it.scheme == "content" || it.scheme == "file" }
    }

    suspend fun handleSharedIntent(
        context: Context, intent: Intent, deviceId: String, appVersion: String,
    ): List<ImportResult> = withContext(Dispatchers.IO) {
        // A raw path into this app's own storage is not taken: the sender could not read it itself.
        val own = File(context.applicationInfo.dataDir).canonicalFile
        // canonicalFile resolves ".." and symlinks before the prefix test, so a path that only
        // reaches the data directory after normalizing is still rejected. A URI with no path
        // becomes File(""), which resolves against the process working directory.
        val uris = extractSharedUris(intent).filterNot { it.scheme == "file" && File(it.path ?: "").canonicalFile.startsWith(own) }
        if (uris.isEmpty()) return@withContext emptyList()
        // A missing or unreadable referrer becomes "unknown" and is recorded in the via tag.
        @Suppress("DEPRECATION")
        val referrer = runCatching { intent.getParcelableExtra<Uri>(Intent.EXTRA_REFERRER) }
            .getOrNull()?.toString() ?: "unknown"
        // URIs are imported one after another on the IO dispatcher, giving one result per URI in
        // input order.
        val results = uris.map { uri ->
            importUri(context, uri, deviceId, appVersion, via = "SHARE from=$referrer")
        }
        cleanStaleInbox(context)
        results
    }

    // ─── 入口 2：SAF 选取（OPEN_DOCUMENT / OPEN_DOCUMENT_TREE）───────────

    fun openDocumentIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to the listed
        // families. "application/octet-stream" is included for files the provider does not type
        // more precisely.
        type = "*/*"
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "audio/*", "application/octet-stream"))
    }

    /**
     * The returned tree URI is meant for persistFolderPermission, which records it for later
     * incremental scans.
     */
    fun openDocumentTreeIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Imports picker results in order and then prunes stale inbox leftovers, even when the list is
     * empty.
     */
    suspend fun importFromSafUris(
        context: Context, uris: List<Uri>, deviceId: String, appVersion: String,
    ): List<ImportResult> = withContext(Dispatchers.IO) {
        uris.map { importUri(context, it, deviceId, appVersion, via = "SAF_PICK") }
            .also { cleanStaleInbox(context) }
    }

    // ─── 入口 3：媒体库（MediaStore）────────────────────────────────────

    suspend fun queryMediaStore(context: Context, kind: String, limit: Int = 500): List<LocalMedia.LocalItem> =
        when (kind) {
            "image" -> LocalMedia.queryImages(context, limit)
            "audio" -> LocalMedia.queryAudio(context, limit)
            else -> LocalMedia.queryVideos(context, limit)
        }

    /**
     * dateModified is multiplied by 1000 to get milliseconds, so 1,700,000,000 becomes
     * 1,700,000,000,000. A value of 0 makes importUri fall back to the current time.
     */
    suspend fun importFromMediaStore(
        context: Context, items: List<LocalMedia.LocalItem>, deviceId: String, appVersion: String,
    ): List<ImportResult> = withContext(Dispatchers.IO) {
        items.map { item ->
            importUri(
                context, item.uri, deviceId, appVersion,
                via = "MEDIASTORE kind=${item.kind}",
                createdAtObserved = item.dateModified * 1000L,
                durationMs = item.durationMs,
            )
        }.also { cleanStaleInbox(context) }
    }

    // ─── 入口 4：授权文件夹增量扫描 ──────────────────────────────────────

    private const val PREFS = "wechat_media_prefs"
    /**
     * Holds a JSON array of tree URI strings.
     */
    private const val KEY_FOLDERS = "authorized_folders"
    /**
     * Holds the wall-clock time at which the previous folder scan started.
     */
    private const val KEY_LAST_SCAN = "folders_last_scan_ms"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key, malformed JSON or empty entries all lead to skipped data rather than an
     * exception, so callers always get a list.
     */
    fun authorizedFolders(context: Context): List<Uri> {
        val raw = prefs(context).getString(KEY_FOLDERS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { idx ->
                arr.optString(idx).takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * 对用户选定的 tree uri 申请持久读权限，成功后记入已授权文件夹列表；
     * 申请失败返回 false。
     */
    fun persistFolderPermission(context: Context, treeUri: Uri): Boolean {
        // takePersistableUriPermission throws when the tree was not granted with a persistable
        // flag. runCatching turns that into false.
        val ok = runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }.isSuccess
        if (!ok) return false
        // Removes any entry with the same string and then appends, so authorizing a folder again
        // moves it to the end instead of duplicating it.
        val current = authorizedFolders(context).filterNot { it.toString() == treeUri.toString() } + treeUri
        prefs(context).edit().putString(KEY_FOLDERS, JSONArray(current.map { it.toString() }).toString()).apply()
        return true
    }

    fun revokeFolder(context: Context, treeUri: Uri) {
        // Releasing may fail if the grant is already gone. That failure is ignored so the stored
        // list is still cleaned up.
        runCatching {
            context.contentResolver.releasePersistableUriPermission(
                treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        val updated = authorizedFolders(context).filterNot { it.toString() == treeUri.toString() }
        prefs(context).edit().putString(KEY_FOLDERS, JSONArray(updated.map { it.toString() }).toString()).apply()
    }

    private fun lastScanMs(context: Context): Long =
        prefs(context).getLong(KEY_LAST_SCAN, 0L)

    data class FolderFile(
        val uri: Uri,
        val displayName: String,
        val sizeBytes: Long,
        val lastModifiedMs: Long,
        val folderUri: Uri,
    )

    /**
     * Walks every authorized tree and returns candidates newer than sinceMs, sorted newest first
     * across all folders. sinceMs itself is excluded.
     */
    fun listNewInFolders(context: Context, sinceMs: Long): List<FolderFile> {
        val results = mutableListOf<FolderFile>()
        for (treeUri in authorizedFolders(context)) {
            val rootId = DocumentsContract.getTreeDocumentId(treeUri)
            walkFolder(context, treeUri, rootId, depth = 0, sinceMs, results)
        }
        return results.sortedByDescending { it.lastModifiedMs }
    }

    private fun walkFolder(
        context: Context,
        treeUri: Uri,
        docId: String,
        depth: Int,
        sinceMs: Long,
        found: MutableList<FolderFile>,
    ) {
        // The root is depth 0, so at most four directory levels are read. The 500 cap is checked
        // only when a directory is entered, so one large directory can push the list past 500.
        if (depth > 3 || found.size > 500) return
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        try {
            context.contentResolver.query(childrenUri, projection, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Rows missing an id, a name or a MIME type are skipped.
                    val childId = c.getString(0) ?: continue
                    val name = c.getString(1) ?: continue
                    val mime = c.getString(2) ?: continue
                    // Subdirectories are recursed into using the same tree URI, which keeps the
                    // child URIs inside the granted tree.
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        walkFolder(context, treeUri, childId, depth + 1, sinceMs, found)
                    } else {
                        val mtime = c.getLong(3)
                        val size = c.getLong(4)
                        // Empty files and files not modified after sinceMs are skipped. On the
                        // first scan sinceMs is 0, so every file with a positive mtime qualifies.
                        if (size <= 0 || mtime <= sinceMs) continue
                        val ext = extOf(name, mime)
                        val kind = kindOf(ext, mime)
                        // Only image, video and audio files are kept, using the same
                        // classification importUri applies.
                        if (kind == "file") continue
                        found += FolderFile(
                            uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId),
                            displayName = name,
                            sizeBytes = size,
                            lastModifiedMs = mtime,
                            folderUri = treeUri,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // 无法读取的目录直接跳过
        }
    }

    suspend fun importNewFromFolders(
        context: Context, deviceId: String, appVersion: String,
    ): List<ImportResult> = withContext(Dispatchers.IO) {
        val lastScan = lastScanMs(context)
        // The timestamp is taken before listing. A file that changes while this scan is running is
        // therefore newer than the stored time and gets picked up again next scan rather than
        // missed.
        val newScanTs = System.currentTimeMillis()
        val files = listNewInFolders(context, lastScan)
        val results = files.map { ff ->
            importUri(
                context, ff.uri, deviceId, appVersion,
                via = "FOLDER ${ff.folderUri.lastPathSegment ?: ""}",
                createdAtObserved = ff.lastModifiedMs,
            )
        }
        // 无论是否成功都把 lastScan 前移
        prefs(context).edit().putLong(KEY_LAST_SCAN, newScanTs).apply()
        cleanStaleInbox(context)
        results
    }

    // ─── 核心：单 URI → 拷贝到 .part → SHA256 → 入库 → 清理 ──────────────

    data class ImportResult(
        val displayName: String,
        val evidenceId: String?,
        val sha256: String,
        val sizeBytes: Long,
        val error: String?,
    ) {
        /**
         * Success means the vault returned an id. A result carrying an integrity warning therefore
         * counts as ok even though error is set.
         */
        val ok: Boolean get() = evidenceId != null
    }

    /**
     * size is -1 when the provider does not report one.
     */
    private class UriMeta(val name: String, val mime: String, val size: Long)

    /**
     * Copies one URI into the vault and turns every failure into an ImportResult instead of
     * throwing. A failure can happen at open, copy, size check or vault insertion. The .part file
     * is deleted on each failure path after it has been created.
     */
    private suspend fun importUri(
        context: Context, uri: Uri, deviceId: String, appVersion: String,
        via: String, createdAtObserved: Long = 0L, durationMs: Long = 0L,
    ): ImportResult {
        val meta = queryMeta(context, uri)
        /**
         * Only a reported size of exactly 0 is rejected up front. An unknown size (-1) goes ahead,
         * and the copy itself decides.
         */
        if (meta.size == 0L) {
            return ImportResult(meta.name, null, "", 0L, "文件为空或不可读")
        }
        val ext = extOf(meta.name, meta.mime)
        val kind = kindOf(ext, meta.mime)
        val cat = when (kind) {
            "video" -> "IMPORTED_VIDEO"
            "image" -> "IMPORTED_IMAGE"
            "audio" -> "IMPORTED_AUDIO"
            else -> "IMPORTED_FILE"
        }

        val inbox = inboxDir(context)
        /**
         * The ".part" suffix is what cleanStaleInbox uses to recognise leftovers from interrupted
         * imports.
         */
        val partFile = File(inbox, EvidenceVault.newFileName(ext) + ".part")

        return try {
            // A null stream returns early without creating the .part file.
            val input = context.contentResolver.openInputStream(uri)
                ?: return ImportResult(meta.name, null, "", 0L, "无法打开分享的文件（来源可能已失效）")
            val md = MessageDigest.getInstance("SHA-256")
            // The same 64 KiB buffer feeds both the digest and the file, so preSha describes
            // exactly the bytes that were written.
            input.use { ins ->
                partFile.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                    out.flush()
                }
            }
            // The 32-byte digest becomes 64 lowercase hex characters.
            val preSha = md.digest().joinToString("") { "%02x".format(it) }
            val actualSize = partFile.length()
            // Example: reported size 1000 with 998 bytes copied gives "998/1000" and no vault
            // entry. When the size is unknown, only an empty copy is rejected.
            if (actualSize <= 0L || (meta.size > 0L && actualSize != meta.size)) {
                runCatching { partFile.delete() }
                val hint = if (meta.size > 0L) "拷贝不完整（$actualSize/${meta.size} 字节）" else "拷贝结果为空"
                return ImportResult(meta.name, null, preSha, actualSize, hint)
            }
            try {
                // The observed creation time falls back to now when the caller passed 0. The note
                // records the source, the display name and the pre-copy hash.
                val item = EvidenceVault.add(
                    context,
                    partFile,
                    cat,
                    mimeOf(ext, meta.mime),
                    durationMs,
                    "",
                    0,
                    deviceId,
                    appVersion,
                    if (createdAtObserved > 0L) createdAtObserved else System.currentTimeMillis(),
                    "via=$via name=${meta.name} preSha256=$preSha",
                )
                // The vault computes its own hash of the file. A mismatch keeps the evidence id
                // but attaches a warning asking for review.
                if (item.sha256 != preSha) {
                    ImportResult(
                        meta.name, item.evidenceId, preSha, item.size,
                        error = "完整性告警：拷贝哈希与入库哈希不一致，请复核 ${item.evidenceId}",
                    )
                } else {
                    ImportResult(meta.name, item.evidenceId, preSha, item.size, null)
                }
            } catch (e: Exception) {
                // The vault failed, so the partial file is removed here. The result still carries
                // the copy hash and size.
                runCatching { partFile.delete() }
                ImportResult(meta.name, null, preSha, actualSize, "入库失败：${e.message ?: e.javaClass.simpleName}")
            }
        } catch (e: Exception) {
            // Open or copy errors land here, with an empty hash and zero size.
            runCatching { partFile.delete() }
            ImportResult(meta.name, null, "", 0L, "拷贝失败：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Reads the display name and size from the provider, falling back on any failure. The name
     * falls back to the URI's last path segment and then to "shared-file". The size stays -1 when
     * unreported, and the MIME type is "" when unknown.
     */
    private fun queryMeta(context: Context, uri: Uri): UriMeta {
        var name = ""
        var size = -1L
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null,
            )
        }.getOrNull()?.use { c ->
            if (c.moveToFirst()) {
                val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                name = if (ni >= 0) c.getString(ni) ?: "" else ""
                val si = c.getColumnIndex(OpenableColumns.SIZE)
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
            }
        }
        if (name.isEmpty()) name = uri.lastPathSegment ?: "shared-file"
        val mime = context.contentResolver.getType(uri) ?: ""
        return UriMeta(name, mime, size)
    }

    private fun extOf(name: String, mime: String): String {
        // The name's extension wins and is lowercased, so "IMG_1.JPG" gives "jpg". A name with no
        // dot or a trailing dot yields "" and falls through to the MIME table.
        val fromName = name.substringAfterLast('.', "").lowercase()
        if (fromName.isNotEmpty()) return fromName
        return when {
            mime.startsWith("image/jpeg") -> "jpg"
            mime.startsWith("image/png") -> "png"
            mime.startsWith("image/gif") -> "gif"
            mime.startsWith("image/webp") -> "webp"
            mime.startsWith("image/heic") -> "heic"
            mime.startsWith("video/mp4") -> "mp4"
            mime.startsWith("video/3gpp") -> "3gp"
            mime.startsWith("video/quicktime") -> "mov"
            mime.startsWith("video/webm") -> "webm"
            mime.startsWith("audio/mpeg") -> "mp3"
            mime.startsWith("audio/mp4") || mime.startsWith("audio/aac") -> "m4a"
            mime.startsWith("audio/amr") -> "amr"
            mime.startsWith("audio/wav") -> "wav"
            mime.startsWith("audio/ogg") -> "ogg"
            else -> "file"
        }
    }

    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")
    private val VIDEO_EXTS = setOf("mp4", "3gp", "3g2", "mov", "webm", "mkv", "avi", "flv", "ts")
    private val AUDIO_EXTS = setOf("mp3", "m4a", "aac", "amr", "wav", "ogg", "flac", "wma", "opus")

    /**
     * The MIME prefix is checked before the extension, and image before video before audio. So a
     * ".mp4" name with an "image/" MIME type is classed as an image.
     */
    private fun kindOf(ext: String, mime: String): String = when {
        mime.startsWith("image/") || ext in IMAGE_EXTS -> "image"
        mime.startsWith("video/") || ext in VIDEO_EXTS -> "video"
        mime.startsWith("audio/") || ext in AUDIO_EXTS -> "audio"
        else -> "file"
    }

    private fun mimeOf(ext: String, originMime: String): String {
        // The provider's type is kept unless it is empty or the generic octet-stream. Only then
        // does the extension decide, so ("m4a", "") gives "audio/mp4".
        if (originMime.isNotEmpty() && !originMime.equals("application/octet-stream", ignoreCase = true)) {
            return originMime
        }
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            "bmp" -> "image/bmp"
            "mp4" -> "video/mp4"
            "3gp" -> "video/3gpp"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "mp3" -> "audio/mpeg"
            "m4a", "aac" -> "audio/mp4"
            "amr" -> "audio/amr"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            else -> "application/octet-stream"
        }
    }

    // ─── 工具：结果梳理 ──────────────────────────────────────────────────

    fun summarize(results: List<ImportResult>): String {
        if (results.isEmpty()) return "没有收到可导入的文件"
        val ok = results.filter { it.ok }
        val fail = results.filter { !it.ok }
        // Example: three successes and two failures give the import count, the failure count and
        // only the first failure's name and error. A single success with no failures names that
        // file.
        return buildString {
            append("已导入 ${ok.size} 个文件进证据库")
            if (fail.isNotEmpty()) {
                append("，失败 ${fail.size} 个")
                fail.firstOrNull()?.let { append("（${it.displayName}：${it.error ?: "未知错误"}）") }
            } else if (ok.size == 1) {
                append("：${ok[0].displayName}")
            }
        }
    }

    /**
     * A lookup failure or a null versionName both yield "?".
     */
    fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"
}
