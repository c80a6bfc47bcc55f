/*
 * Turns a content URI into evidence. probe fills name, size, modification time and duration from
 * separate content-provider queries, falling back to defaults when a query fails. import streams
 * the bytes into a vault temp file and passes it to EvidenceVault.add. The two methods share no
 * state, so import records whatever duration its caller passes.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import vip.yandao.shuziguajia.local.EvidenceVault

object CompanionCaptureProvider {
    /**
     * Metadata read by probe; a sizeBytes or lastModifiedMs of 0 means the provider gave no value.
     */
    data class CompanionAudio(
        val uri: Uri,
        val displayName: String,
        val durationMs: Long,
        val sizeBytes: Long,
        val lastModifiedMs: Long,
    )

    /**
     * Each query sits in runCatching, so a throwing provider leaves the defaults: the last path
     * segment or "companion" as name, and 0 for size and time.
     */
    fun probe(context: Context, uri: Uri): CompanionAudio {
        var name = uri.lastPathSegment ?: "companion"
        var size = 0L
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )
        }.getOrNull()?.use { cursor ->
            if (cursor.moveToFirst()) {
                // An index of -1 means the column is absent, and a null string keeps the fallback
                // name.
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { it >= 0 }
                    ?.let { cursor.getString(it) }
                    ?.let { name = it }
                // A null SIZE is skipped so an unknown size stays 0.
                cursor.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { it >= 0 && !cursor.isNull(it) }
                    ?.let { size = cursor.getLong(it) }
            }
        }
        var modified = 0L
        val isDocument = DocumentsContract.isDocumentUri(context, uri)
        runCatching {
            // Only column 0 is read below. A media row has no document column and gives seconds.
            val columns = if (isDocument) {
                arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
            } else {
                arrayOf(MediaStore.MediaColumns.DATE_MODIFIED)
            }
            context.contentResolver.query(uri, columns, null, null, null)
        }.getOrNull()?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                // For example, a media row holding 1000 seconds gives 1000000 ms, while a document
                // value is already in milliseconds.
                modified = cursor.getLong(0) * (if (isDocument) 1L else 1000L)
            }
        }
        return CompanionAudio(
            uri = uri,
            displayName = name,
            durationMs = NativeCallRecordingProvider.probeDurationMs(context, uri),
            sizeBytes = size,
            lastModifiedMs = modified,
        )
    }

    fun import(
        context: Context,
        uri: Uri,
        durationMs: Long,
        deviceId: String,
        appVersion: String,
        retentionDays: Int = 0,
    ): EvidenceVault.EvidenceItem {
        // The .part file lives in the vault directory, and EvidenceVault.add is given that same
        // File.
        val temp = File(EvidenceVault.dir(context), EvidenceVault.newFileName("audio") + ".part")
        try {
            // A null stream is turned into an exception by error(), so the catch below deletes the
            // empty temp file.
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) error("无法读取所选文件")
                temp.outputStream().use { input.copyTo(it) }
            }
            return EvidenceVault.add(
                context,
                temp,
                "IMPORTED_COMPANION",
                "audio/*",
                durationMs,
                "COMPANION",
                retentionDays,
                deviceId,
                appVersion,
                System.currentTimeMillis(),
                "source=external_companion",
            )
        } catch (e: Exception) {
            // Remove the partial copy when the copy or the vault add failed.
            runCatching { temp.delete() }
            // Rethrowing after cleanup leaves the caller with the original exception.
            throw e
        }
    }
}
