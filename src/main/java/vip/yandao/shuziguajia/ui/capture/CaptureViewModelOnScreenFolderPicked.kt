/*
 * Saves a picked screen recording folder with lasting read access, then clears the listed new
 * recordings and their analysis.
 */
package vip.yandao.shuziguajia.ui.capture

import android.content.Intent
import android.net.Uri

/** 存屏幕录制文件夹（SAF 树 URI） */
internal suspend fun CaptureViewModel.saveScreenFolder(uri: Uri?) {
    if (uri == null) return
    // A failed grant is ignored; the folder is still saved.
    runCatching {
        app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    app.settings.saveCaptureFolders(null, uri.toString())
    screenFolderSet.value = true
    screenNewRecordings.value = emptyList()
    screenAnalysis.value = null
}
