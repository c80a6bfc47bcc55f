/*
 * Keeps evidence files in an app-private vault and records every change as one line in an
 * append-only, hash-chained journal. Imports through add and recoverParts hash a file, move it
 * into originals/ and append an ADDED event. Lifecycle calls append KEPT, UNKEPT or DELETED
 * events, and list rebuilds the current items by replaying the journal from the top, so the
 * journal, not the directory listing, decides what exists. Every journal write goes through
 * appendEvent under one lock, which chains the new event to the cached head and advances that head
 * only after the line is synced. exportPackage copies one original, the whole journal, a manifest,
 * a checksum list and two verify scripts into a folder, then zips it.
 */
package vip.yandao.shuziguajia.local

import android.content.Context
import vip.yandao.shuziguajia.R
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * 电子证据保全金库。
 *
 * 目录：filesDir/evidence/
 *   originals/   原始证据文件（优先整体重命名移入，失败时 copy-then-delete）
 *   packages/    导出的证据包
 *   journal.jsonl  追加日志（事件哈希链）
 *
 * 每个证据含 SHA-256；journal 为"追加日志"，每条事件含 prevEventHash +
 * eventHash（= SHA256(该事件除两个 hash 字段外的规范 JSON + prevEventHash)），
 * 事后修改/删除任一历史事件都会打断哈希链，验证时重算即可发现断裂。
 */
object EvidenceVault {

    /**
     * Mirrors the fields of an ADDED event, so a new field needs matching keys in addedFields and
     * decodeItem to survive a replay. decodeItem does not read originalPreserved, so replayed
     * items carry the default true. add derives keep as retentionDays <= 0, so 0 days gives a kept
     * item.
     */
    data class EvidenceItem(
        val evidenceId: String,
        val originalFilename: String,
        val sourceType: String,     // 如 "SCREEN_RECORD"
        val mime: String,
        val size: Long,
        val sha256: String,         // 入库时计算的指纹；verify 时与文件重新计算的哈希比对
        /**
         * 调用方观察到的证据生成时间（未传入时为调用时刻）。
         * 从 .part 恢复的证据用文件 last-modified 近似。
         */
        val createdAtObserved: Long,
        val importedAt: Long,
        val durationMs: Long,
        val audioMode: String,
        val retentionDays: Int,
        val keep: Boolean,
        val deviceId: String,
        val appVersion: String,
        val originalPreserved: Boolean = true
    ) {
        /**
         * The stored file is looked up by id through fileFor instead.
         */
        val file: File? get() = null
    }

    // ---------- 目录 ----------
    fun dir(context: Context): File = File(context.filesDir, "evidence")
    /**
     * Both folder getters call mkdirs on every call, while journalFile is only a path; the
     * RandomAccessFile in appendEvent creates the journal on its first write.
     */
    private fun originalsDir(context: Context) = File(dir(context), "originals").apply { mkdirs() }
    fun packagesDir(context: Context) = File(dir(context), "packages").apply { mkdirs() }
    private fun journalFile(context: Context) = File(dir(context), "journal.jsonl")

    // 规范字段顺序，写入证据包 manifest 的 chainAlgo 说明。
    private val CANONICAL_ORDER = listOf(
        "action", "ts", "evidenceId",
        "filename", "sourceType", "mime", "size", "sha256", "createdAtObserved", "durationMs",
        "audioMode", "retentionDays", "keep", "deviceId", "appVersion", "originalPreserved",
        "extra"
    )

    // ---------- 命名 ----------
    fun newFileName(ext: String): String {
        // Formatted with Locale.US so the timestamp digits stay ASCII whatever the device locale.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(Date())
        // A leading dot is dropped and an empty extension falls back to mp4, e.g. ".mov" gives
        // ev-<ts>.mov and "" gives ev-<ts>.mp4.
        val e = ext.removePrefix(".").ifEmpty { "mp4" }
        return "ev-$ts.$e"  // evidenceId = "ev-<时间戳>"（扩展名剥离）
    }

    /**
     * Returns the first regular file in originals/ whose name begins with the id, e.g. ev-<ts>
     * finds ev-<ts>.mp4. Returns null when the folder cannot be listed or nothing matches.
     */
    fun fileFor(context: Context, evidenceId: String): File? = originalsDir(context)
        .listFiles()?.firstOrNull { it.name.startsWith(evidenceId) && it.isFile }

    // ---------- 规范 JSON + 事件哈希链 ----------
    private fun jsonEscape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    /** 按字段列表顺序拼出规范 JSON（null 字段省略、不出现 eventHash），作哈希原像。 */
    private fun canonical(fields: List<Pair<String, Any?>>): String =
        fields.filter { it.second != null }.joinToString(",", "{", "}") { (k, v) ->
            val vs = when (v) {
                is String -> "\"${jsonEscape(v)}\""
                is Boolean -> if (v) "true" else "false"
                else -> "$v"
            }
            "\"$k\":$vs"
        }

    /**
     * Lowercase hex with two digits per byte, so a digest is 64 characters, the same form that
     * sha256(File) produces.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // 进程内 chainHead 缓存：首次访问时读一遍 journal.jsonl 找最后一个 eventHash，
    // 之后 append 只维护这个内存值，不再读回文件。
    @Volatile private var chainHead: String? = null
    /**
     * Double-checked lookup: the volatile read lets later calls skip the lock, and the second read
     * inside the lock stops two first callers from both scanning the journal.
     */
    private fun headOf(context: Context): String {
        chainHead?.let { return it }  // 快路径：锁外先看一眼
        synchronized(journalLock) {
            chainHead?.let { return it }
            var head = ""
            // Keeps the last non-empty eventHash seen, so the head is the hash of the final
            // parseable event. The head stays empty when the file is missing or holds no hash.
            journalFile(context).takeIf { it.exists() }?.forEachLine { line ->
                // 坏行视作不存在
                val t = line.trim(); if (t.isEmpty()) return@forEachLine
                // A line that fails to parse yields an empty hash and is passed over instead of
                // aborting the scan.
                val h = runCatching { JSONObject(t).optString("eventHash", "") }.getOrDefault("")
                if (h.isNotEmpty()) head = h
            }
            chainHead = head
            return head
        }
    }

    /** 追加事件：算入 prevEventHash + eventHash 后追加到 journal.jsonl。 */
    // 进程锁：读 chainHead → 构造 → 追加写 → fd.sync → 更新 chainHead 这整段要原子。
    private val journalLock = Any()

    /**
     * Callers build fields in CANONICAL_ORDER, as addedFields and appendSimple do, because the key
     * order becomes part of the hashed string.
     */
    private fun appendEvent(context: Context, fields: List<Pair<String, Any?>>) {
        synchronized(journalLock) {
            // headOf takes journalLock again; JVM monitors are reentrant, so the nested lock does
            // not block.
            val head = headOf(context)
            // Example: action=KEPT, ts=5, evidenceId=ev-1, filename=null gives
            // {"action":"KEPT","ts":5,"evidenceId":"ev-1"}. The null is omitted, and this string
            // followed by the head is what gets hashed.
            val canonicalStr = canonical(fields)
            val eventHash = sha256Hex((canonicalStr + head).toByteArray(Charsets.UTF_8))
            // canonical 以 "}" 结尾；去尾部 "}" 再接上 prevEventHash 与 eventHash 两个字段
            val newLine = canonicalStr.dropLast(1) +
                ",\"prevEventHash\":\"" + head + "\",\"eventHash\":\"" + eventHash + "\"}"
            // Seeking to the current length makes this an append. The fd sync pushes the line to
            // storage before chainHead moves.
            RandomAccessFile(journalFile(context), "rw").use { raf ->
                raf.seek(raf.length())
                raf.write((newLine + "\n").toByteArray(Charsets.UTF_8))
                raf.fd.sync()
            }
            // Updated last, so if the write or sync throws, the cache keeps the previous head and
            // the next event chains to that.
            chainHead = eventHash
        }
    }

    /** ADDED 事件规范字段（prevEventHash/eventHash 由 appendEvent 追加）。 */
    private fun addedFields(item: EvidenceItem, ts: Long, extra: String?): List<Pair<String, Any?>> = listOf(
        "action" to "ADDED", "ts" to ts,
        "evidenceId" to item.evidenceId, "filename" to item.originalFilename, "sourceType" to item.sourceType,
        "mime" to item.mime, "size" to item.size, "sha256" to item.sha256,
        "createdAtObserved" to item.createdAtObserved,
        "durationMs" to item.durationMs, "audioMode" to item.audioMode,
        "retentionDays" to item.retentionDays, "keep" to item.keep,
        "deviceId" to item.deviceId, "appVersion" to item.appVersion,
        "originalPreserved" to item.originalPreserved, "extra" to extra
    )

    /** 通用 action 事件帧：KEPT/UNKEPT/DELETED/PARTIAL_DISCARDED/RECOVERY_PENDING 共享。 */
    private fun appendSimple(context: Context, action: String, evidenceId: String, filename: String? = null, extra: String? = null) {
        // filename and extra default to null and then drop out of the canonical form, so these
        // events carry only the keys they were given.
        appendEvent(context, listOf("action" to action, "ts" to System.currentTimeMillis(),
            "evidenceId" to evidenceId, "filename" to filename, "extra" to extra))
    }

    // ---------- 导入 ----------
    /** 把文件（可带 .part 后缀）移入 originals/ 并记 ADDED 事件；哈希或移动失败时记 RECOVERY_PENDING 并抛出。 */
    fun add(context: Context, file: File, sourceType: String, mime: String, durationMs: Long,
            audioMode: String, retentionDays: Int, deviceId: String, appVersion: String,
            createdAtObserved: Long = System.currentTimeMillis(), extra: String? = null): EvidenceItem {
        // Stripping .part means ev-<ts>.mp4.part is stored as ev-<ts>.mp4, whose evidence id is
        // ev-<ts>.
        val target = File(originalsDir(context), file.name.removeSuffix(".part"))
        // Checked before hashing, so an existing item is never overwritten and no event is logged
        // for the rejected file.
        if (target.exists()) throw IllegalStateException("evidence target exists: ${target.name}")
        // The hash is taken before the move, so the recorded fingerprint is of the bytes as they
        // were handed in.
        val sha = try { sha256(file) } catch (e: Exception) {
            // 哈希失败不删源文件，只留一帧记录
            recoveryPending(context, file, "HASH_FAILED ${e.message}"); throw e
        }
        // Tries, in order, already in place, then rename, then copy-and-delete; short-circuiting
        // stops at the first that succeeds.
        val moved = file.absolutePath == target.absolutePath || file.renameTo(target) || copyThenDelete(file, target)
        if (!moved) { recoveryPending(context, file, "MOVE_FAILED"); throw IllegalStateException("move to vault failed: ${file.name}") }
        val now = System.currentTimeMillis()
        // Size is read from the moved target. importedAt and the event ts share the same now,
        // which is why decodeItem can map ts back to importedAt.
        val item = EvidenceItem(
            target.nameWithoutExtension, target.name, sourceType, mime, target.length(), sha,
            createdAtObserved, now, durationMs, audioMode,
            retentionDays, retentionDays <= 0, deviceId, appVersion
        )
        appendEvent(context, addedFields(item, now, extra))
        return item
    }

    /** The evidence id of a .part file: its name without ".part" and without the extension, as ADDED's. */
    private fun partEvidenceId(part: File): String = File(part.name.removeSuffix(".part")).nameWithoutExtension

    /** 记一帧 RECOVERY_PENDING；best-effort，记录失败时吞掉异常，不影响主流程。 */
    private fun recoveryPending(context: Context, file: File, reason: String) {
        // Wrapped so that a failing journal write cannot replace the exception that add rethrows
        // right after.
        runCatching {
            appendSimple(context, "RECOVERY_PENDING", partEvidenceId(file), file.name, "reason=$reason")
        }
    }

    /** 丢弃残件：删除并记 PARTIAL_DISCARDED。 */
    fun discardPart(context: Context, part: File, reason: String) {
        // The delete is attempted first, and its outcome is recorded; the event is written even
        // when deletion failed.
        val deleted = runCatching { part.delete() }.getOrDefault(false)
        appendSimple(context, "PARTIAL_DISCARDED", partEvidenceId(part), part.name,
            "reason=$reason deleted=$deleted")
    }

    private fun copyThenDelete(src: File, target: File): Boolean =
        try { src.copyTo(target); src.delete(); true } catch (e: Exception) { false }

    /**
     * 抢救残片：扫 evidence/ 目录下残留的 .part 文件。
     * 不小于 10000 字节且尾部有 moov atom 的，算哈希后移入 originals/ 作为 SCREEN_RECORD 证据入库
     * （durationMs 0 / audioMode ""，extra 注明 recovered）；其余删除并记 PARTIAL_DISCARDED。
     * @return 本次恢复入库的 evidenceId 列表
     */
    fun recoverParts(context: Context): List<String> {
        // Only the top level of evidence/ is scanned, so files inside originals/ or packages/ are
        // never picked up. A null listing returns no ids.
        val parts = dir(context).listFiles()?.filter { it.isFile && it.name.endsWith(".part") }
            ?: return emptyList()
        return parts.mapNotNull { part ->
            val recoveredId = partEvidenceId(part)
            // Parts under 10,000 bytes, or with no moov atom near the end, are treated as
            // unfinished and deleted.
            if (part.length() < 10_000L || !hasMoovTail(part)) {
                val deleted = runCatching { part.delete() }.getOrDefault(false)
                appendSimple(context, "PARTIAL_DISCARDED", recoveredId, part.name,
                    "reason=UNRECOVERABLE_NO_MOOV size=${part.length()} deleted=$deleted")
                return@mapNotNull null
            }
            val sha = try { sha256(part) } catch (e: Exception) {
                appendSimple(context, "PARTIAL_DISCARDED", recoveredId, part.name,
                    "reason=HASH_FAILED ${e.message}")
                runCatching { part.delete() }
                return@mapNotNull null
            }
            val target = File(originalsDir(context), part.name.removeSuffix(".part"))
            // An existing target blocks the move outright, so a recovered part never replaces a
            // stored original.
            val moved = !target.exists() &&
                (part.renameTo(target) || runCatching { part.copyTo(target); part.delete() }.isSuccess)
            if (moved) {
                val now = System.currentTimeMillis()
                // createdAtObserved approximates capture time with the file's last-modified time.
                // keep is false even though add would derive it from retentionDays.
                val item = EvidenceItem(
                    target.nameWithoutExtension, target.name, "SCREEN_RECORD", "video/mp4",
                    target.length(), sha, target.lastModified(), now,
                    0L, "", 7, false, "", ""  // 恢复件默认 7 天期限、不永久留存
                )
                // Passes importedAt as the event ts, so a replay restores the same import time.
                appendEvent(context, addedFields(item, item.importedAt, "recoveredFromPart=true durationMs=unknown"))
                item.evidenceId
            } else {
                // 移入失败：记一帧；目标不存在时删除残件，目标已存在时保留
                appendSimple(context, "PARTIAL_DISCARDED", recoveredId, part.name,
                    "reason=MOVE_FAILED targetExists=${target.exists()}")
                // When the target exists, the part stays on disk, so a later run finds it again
                // and logs another MOVE_FAILED event.
                if (!target.exists()) runCatching { part.delete() }
                null
            }
        }
    }

    /** 读 MP4 末 1.5MB 找 moov atom——文件短于 1.5MB 就读整文件；找不到 moov 即"未 finalize"的启发式。 */
    private fun hasMoovTail(f: File): Boolean {
        // The window is the last 1,500,000 bytes, or the whole file when it is shorter; a
        // 20,000-byte file is read in full from offset 0.
        val win = minOf(1_500_000L, f.length())
        if (win < 4) return false
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(f.length() - win)
            // win ≤ 1_500_000，转 Int 安全
            val bytes = ByteArray(win.toInt()); raf.readFully(bytes)
            // Searches backwards from the last index where four bytes fit and returns on the first
            // m-o-o-v match, wherever it sits in the window.
            for (i in bytes.size - 4 downTo 0)
                if (bytes[i] == 'm'.code.toByte() && bytes[i + 1] == 'o'.code.toByte() &&
                    bytes[i + 2] == 'o'.code.toByte() && bytes[i + 3] == 'v'.code.toByte()) return true
            return false
        }
    }

    // ---------- 查询（journal 重放出当前状态） ----------
    fun list(context: Context): List<EvidenceItem> {
        // With no journal nothing is listed, even if files sit in originals/.
        val jf = journalFile(context)
        if (!jf.exists()) return emptyList()
        // A repeated ADDED for the same id replaces the earlier item. Map order does not matter,
        // since the result is re-sorted below.
        val map = LinkedHashMap<String, EvidenceItem>()
        // 逐行流式读取；单条 malformed 行跳过，不影响整次重放
        jf.forEachLine { line ->
            val t = line.trim(); if (t.isEmpty()) return@forEachLine
            val o = try { JSONObject(t) } catch (e: Exception) { return@forEachLine }
            // Lines without an evidenceId are ignored. Other actions, such as RECOVERY_PENDING or
            // PARTIAL_DISCARDED, fall through the when without effect.
            val id = o.optString("evidenceId"); if (id.isEmpty()) return@forEachLine
            when (o.optString("action")) {
                "ADDED" -> map[id] = decodeItem(o)
                // Keeping leaves the retention as it was, so unkeeping puts it back in force.
                "KEPT" -> map[id]?.let { map[id] = it.copy(keep = true) }
                "UNKEPT" -> map[id]?.let { map[id] = it.copy(keep = false) }
                "DELETED" -> map.remove(id)
            }
        }
        // Newest import first.
        return map.values.sortedByDescending { it.importedAt }
    }

    /** 从 journal.jsonl 的 ADDED 帧重放回 EvidenceItem（和 addedFields 键名对偶）。 */
    private fun decodeItem(o: JSONObject) = EvidenceItem(
        evidenceId = o.optString("evidenceId"),
        originalFilename = o.optString("filename"),
        sourceType = o.optString("sourceType"),
        mime = o.optString("mime"),
        size = o.optLong("size"),
        sha256 = o.optString("sha256"),
        createdAtObserved = o.optLong("createdAtObserved", o.optLong("ts")),  // 旧日志无此字段时用 ts 代替
        importedAt = o.optLong("ts"),
        durationMs = o.optLong("durationMs"),
        audioMode = o.optString("audioMode"),
        retentionDays = o.optInt("retentionDays"),
        keep = o.optBoolean("keep"),
        deviceId = o.optString("deviceId"),
        appVersion = o.optString("appVersion")
    )

    // ---------- 生命周期 ----------
    fun setKeep(context: Context, evidenceId: String, keep: Boolean): Boolean {
        // Works on replayed state, so an id that was deleted or never added returns false and
        // writes nothing. The item is needed for its retentionDays in the UNKEPT frame.
        val item = list(context).firstOrNull { it.evidenceId == evidenceId } ?: return false
        // 只追加日志，不动文件；UNKEPT 帧带上原 retentionDays
        if (keep) appendSimple(context, "KEPT", evidenceId)
        else appendSimple(context, "UNKEPT", evidenceId, extra = "retentionDays=${item.retentionDays}")
        // Returns true even when keep already had the requested value; another frame is appended
        // in that case.
        return true
    }

    fun delete(context: Context, evidenceId: String): Boolean {
        val item = list(context).firstOrNull { it.evidenceId == evidenceId } ?: return false
        // The DELETED event below is appended whether or not a file was found or removed, so the
        // item leaves list either way. The return value reports only the file removal.
        val removed = fileFor(context, evidenceId)?.delete() ?: false
        appendSimple(context, "DELETED", evidenceId, item.originalFilename, "reason=MANUAL fileRemoved=$removed")
        return removed
    }

    /**
     * 先抢救 .part 残片，再删除未标记 keep 且已超过 retentionDays 的证据，并写 DELETED 日志。
     * @return 本次清除的 evidenceId 列表（已落 journal）
     */
    fun enforceRetention(context: Context): List<String> {
        // Recovery runs first, so rescued parts get their ADDED events before the retention pass.
        // With 7 days they are not yet expired.
        recoverParts(context)
        val now = System.currentTimeMillis()
        return list(context).mapNotNull { item ->
            val expired = !item.keep && item.retentionDays > 0 && now > item.importedAt + item.retentionDays * 86_400_000L
            if (expired) {
                // The DELETED event is logged even when the file is missing or could not be
                // deleted.
                fileFor(context, item.evidenceId)?.delete()
                appendSimple(context, "DELETED", item.evidenceId, item.originalFilename,
                    "reason=RETENTION days=${item.retentionDays}")
                item.evidenceId
            } else null
        }
    }

    /**
     * Streams the file in 64 KiB chunks, so large recordings are hashed without loading them
     * whole.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(64 * 1024); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns null when the id is not in the replayed list, false when the file is missing or its
     * hash differs from the one recorded at import, and true on a match.
     */
    fun verify(context: Context, evidenceId: String): Boolean? {
        val item = list(context).firstOrNull { it.evidenceId == evidenceId } ?: return null
        val f = fileFor(context, evidenceId) ?: return false
        return sha256(f) == item.sha256
    }

    // ---------- 导出证据包 ----------
    fun exportPackage(context: Context, evidenceId: String, deviceId: String, appVersion: String): File {
        val item = list(context).firstOrNull { it.evidenceId == evidenceId }
            ?: throw IllegalArgumentException("evidence not found: $evidenceId")
        val original = fileFor(context, evidenceId)
            ?: throw IllegalStateException("original file missing: $evidenceId")
        // 同一秒内重复导出会撞名，直接拒绝
        val pkgName = "pkg-${evidenceId}-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}"
        val pkgDir = File(packagesDir(context), pkgName)
        if (pkgDir.exists()) throw IllegalStateException("package exists: $pkgName")
        if (!pkgDir.mkdirs()) throw IllegalStateException("mkdir failed: $pkgName")
        // 原始证据
        val origDir = File(pkgDir, "original").apply { mkdirs() }
        // Stored under the ADDED filename, which is the vault file's own name, so the manifest and
        // hashes.sha256 paths line up.
        original.copyTo(File(origDir, item.originalFilename))
        // journal
        val journalDest = File(pkgDir, "journal.jsonl")
        // The whole journal is copied, covering every item, because the chain can only be
        // rechecked from its first event. With no journal, the package has none and hashes.sha256
        // omits it.
        journalFile(context).takeIf { it.exists() }?.copyTo(journalDest)
        // manifest.json
        val manifest = JSONObject().apply {
            put("packageId", pkgName)
            put("createdAt", System.currentTimeMillis())
            put("deviceId", deviceId); put("appVersion", appVersion)
            put("hashAlgo", "SHA-256")
            // Spells out the chain rule and key order so each canonical string can be rebuilt
            // outside the app.
            put("chainAlgo", "eventHash = SHA256(canonicalEventWithoutHashFields + prevEventHash); canonical key order: ${CANONICAL_ORDER.joinToString(",")}")
            put("evidence", JSONObject().apply {
                put("evidenceId", item.evidenceId); put("filename", item.originalFilename)
                put("sourceType", item.sourceType); put("mime", item.mime); put("size", item.size)
                put("sha256", item.sha256); put("durationMs", item.durationMs); put("audioMode", item.audioMode)
                put("createdAtObserved", item.createdAtObserved); put("importedAt", item.importedAt)
                put("retentionDays", item.retentionDays); put("keep", item.keep)
            })
        }
        File(pkgDir, "manifest.json").writeText(manifest.toString(2) + "\n")
        // hashes.sha256——覆盖原始证据 / manifest / journal（不含 verify 脚本）；POSIX 相对路径、哈希在前、双空格，sha256sum -c 格式
        val hashes = StringBuilder()
        // Hashes are taken from the copies in the package, not from the vault file, so they
        // describe exactly what is shipped.
        hashes.append("${sha256(File(origDir, item.originalFilename))}  original/${item.originalFilename}\n")
        hashes.append("${sha256(File(pkgDir, "manifest.json"))}  manifest.json\n")
        if (journalDest.exists()) hashes.append("${sha256(journalDest)}  journal.jsonl\n")
        File(pkgDir, "hashes.sha256").writeText(hashes.toString())
        // verify.ps1 / verify.sh 从 res/raw 原样拷出
        context.resources.openRawResource(R.raw.verify_ps1).use { inS -> File(pkgDir, "verify.ps1").outputStream().use { outS -> inS.copyTo(outS) } }
        context.resources.openRawResource(R.raw.verify_sh).use { inS -> File(pkgDir, "verify.sh").outputStream().use { outS -> inS.copyTo(outS) } }

        // 打包 ZIP（原始证据 + 哈希清单 + 日志，一键交付）
        val zip = File(packagesDir(context), "$pkgName.zip")
        // Walks the finished folder, so the zip holds the same files with forward-slash relative
        // paths. The folder itself stays in packages/ beside the zip.
        ZipOutputStream(zip.outputStream().buffered()).use { zos ->
            pkgDir.walkTopDown().filter { it.isFile }.forEach { f ->
                zos.putNextEntry(ZipEntry(f.relativeTo(pkgDir).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(zos) }; zos.closeEntry()
            }
        }
        return zip
    }
}
