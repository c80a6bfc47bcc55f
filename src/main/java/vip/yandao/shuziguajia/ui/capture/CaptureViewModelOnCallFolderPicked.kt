/*
 * Saves a picked call recording folder, keeps read access to it across restarts, marks it
 * verified, then reloads the capture profile.
 */
package vip.yandao.shuziguajia.ui.capture

import android.content.Intent
import android.net.Uri
import vip.yandao.shuziguajia.service.callcapture.DeviceCaptureProfile

/** 存通话录音文件夹（SAF 树 URI） */
internal suspend fun CaptureViewModel.saveCallFolder(uri: Uri?) {
    if (uri == null) return
    // A failed permission grant is ignored, so the folder is still saved.
    runCatching {
        app.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    app.settings.saveCaptureFolders(uri.toString(), null)
    callFolderSet.value = true
    DeviceCaptureProfile.recordVerified(app, nativeRecordingFolderAccessible = true)
    // Runs after recordVerified so the reload sees that record.
    profile.value = DeviceCaptureProfile.loadOrProbe(app)
}
