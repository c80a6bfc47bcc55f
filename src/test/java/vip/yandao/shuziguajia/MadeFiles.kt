package vip.yandao.shuziguajia

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/**
 * Files made for the run, handed in as the host hands them to the app: the device's MediaStore
 * (authority "media") and a documents provider whose folder the user picks ([DOCS]). Rows live
 * in an SQLite table, so the app's own projections, selections and sort orders run on them.
 */
class MadeFiles : ContentProvider() {
    companion object {
        const val DOCS = "vip.yandao.test.documents"
        val folderTree: Uri = Uri.parse("content://$DOCS/tree/folder")
        private lateinit var db: SQLiteDatabase
        private val dir get() = File(app.cacheDir, "made-media")

        /** A fresh, empty store, registered for both authorities. */
        fun install() {
            if (::db.isInitialized) db.close()
            db = SQLiteDatabase.create(null)
            db.execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, duration INTEGER," +
                    " date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT, album TEXT, media_type INTEGER," +
                    " relative_path TEXT, mime_type TEXT, _data TEXT, in_folder INTEGER)"
            )
            db.execSQL(
                "CREATE VIEW docs AS SELECT CAST(_id AS TEXT) AS document_id, _display_name, mime_type," +
                    " date_modified * 1000 AS last_modified, NULL AS date_modified, _size, _data FROM files WHERE in_folder = 1"
            )
            Robolectric.setupContentProvider(MadeFiles::class.java, "media")
            Robolectric.setupContentProvider(MadeFiles::class.java, DOCS)
            // The phone lists [DOCS] as a documents provider, so its addresses are document URIs.
            org.robolectric.Shadows.shadowOf(app.packageManager).run {
                addOrUpdateProvider(android.content.pm.ProviderInfo().apply {
                    authority = DOCS; name = MadeFiles::class.java.name; packageName = app.packageName })
                addIntentFilterForProvider(android.content.ComponentName(app, MadeFiles::class.java),
                    android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE))
            }
        }

        /** Makes [name] with [bytes] bytes, modified [ageSec] seconds ago; [inFolder] puts it in the picked folder instead. */
        fun add(name: String, mime: String, bytes: Int, ageSec: Long = 60, inFolder: Boolean = false) {
            val f = File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes) { (it % 251).toByte() }) }
            db.insert("files", null, ContentValues().apply {
                put("_display_name", name); put("_size", bytes); put("duration", if (mime.startsWith("image")) 0 else 65_000)
                put("date_added", System.currentTimeMillis() / 1000 - ageSec)
                put("date_modified", System.currentTimeMillis() / 1000 - ageSec); put("bucket_display_name", "Made")
                put("album", "Made"); put("relative_path", "Made/"); put("mime_type", mime); put("_data", f.path)
                put("in_folder", if (inFolder) 1 else 0)
            })
        }
    }

    override fun onCreate() = true

    /** The rows a MediaStore or document address names, as a table and a selection. */
    private fun rows(uri: Uri): Pair<String, String> {
        val s = uri.pathSegments
        if (uri.authority == DOCS) {
            return "docs" to if (s.last() == "children") "1" else "document_id = '${s.last()}'"
        }
        val kind = when (s.getOrNull(1)) {
            "video" -> "mime_type LIKE 'video/%'"
            "audio" -> "mime_type LIKE 'audio/%'"
            "images" -> "mime_type LIKE 'image/%'"
            else -> "in_folder = 0"
        }
        return "files" to (s.last().toLongOrNull()?.let { "$kind AND _id = $it" } ?: kind)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val (table, where) = rows(uri)
        return db.query(table, projection, listOfNotNull(where, selection?.let { "($it)" }).joinToString(" AND "), args, null, null, sort)
    }

    private fun column(uri: Uri, name: String): String? {
        val (table, where) = rows(uri)
        return db.query(table, arrayOf(name), where, null, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun getType(uri: Uri) = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, "_data")!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
