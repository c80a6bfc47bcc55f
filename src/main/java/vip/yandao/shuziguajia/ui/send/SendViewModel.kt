/*
 * Tracks a picked file and sends it to a paired PC, exposing progress through one UiState flow
 * that every step replaces with a copy. pick resolves the display name and size off the main
 * thread and stores them; send needs a prior pick. send streams the content into a cache file,
 * passes it to app.api.sendToPc with the stored pairing URL and token, then deletes it. The
 * outcome lands in done, offline or error.
 */
package vip.yandao.shuziguajia.ui.send

import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.MobileApi

class SendViewModel(private val app: DataOsApp) : ViewModel() {

    data class UiState(
        val targetDir: String = "Downloads",
        val picked: Picked? = null,
        val busy: Boolean = false,
        val done: Boolean = false,
        val offline: Boolean = false,  // PC 不在线
        val error: String? = null,
    )

    data class Picked(val uri: Uri, val name: String, val size: Long)

    /**
     * Every update copies the current value, so fields not named in that copy carry over.
     */
    val state: MutableStateFlow<UiState> = MutableStateFlow(UiState())

    fun updateDir(dir: String) { state.value = state.value.copy(targetDir = dir) }

    /** 记下选中的文件（显示名 + 大小），发送时再读流 */
    fun pick(uri: Uri?) {
        uri ?: return
        viewModelScope.launch {
            val picked = withContext(Dispatchers.IO) {
                // If no name can be found, the current time is used instead, e.g.
                // file-1700000000000.
                val name = queryName(uri) ?: "file-${System.currentTimeMillis()}"
                // Size falls back to 0 when no descriptor opens.
                val size = app.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
                Picked(uri, name, size)
            }
            // A new pick clears the previous done flag and error message.
            state.value = state.value.copy(picked = picked, done = false, error = null)
        }
    }

    /** 把选中文件发送到电脑指定目录 */
    fun send() {
        val s = state.value
        val picked = s.picked ?: return
        // The busy check stops a second tap from starting a parallel upload.
        if (s.busy) return
        state.value = s.copy(busy = true, done = false, offline = false, error = null)
        viewModelScope.launch {
            val pairing = app.settings.pairing.first()
            try {
                val ok = withContext(Dispatchers.IO) {
                    // 先流式拷到缓存文件再发送
                    val tmp = File(app.cacheDir, "send-${System.currentTimeMillis()}")
                    app.contentResolver.openInputStream(picked.uri)?.use { input ->
                        tmp.outputStream().use { input.copyTo(it) }
                    } ?: error("无法读取所选文件")
                    try {
                        app.api.sendToPc(
                            pcUrl = pairing.pcUrl.orEmpty(),
                            token = pairing.deviceToken.orEmpty(),
                            dir = s.targetDir.trim(),
                            name = picked.name,
                            file = tmp,
                        )
                    } finally {
                        // The cache copy is removed whether sendToPc returns or throws.
                        tmp.delete()
                    }
                }
                // 仅 ok 送达才清空所选，失败保留所选供重试
                state.value = state.value.copy(
                    busy = false, done = ok, picked = if (ok) null else picked,
                )
            } catch (e: MobileApi.PcOfflineException) {
                // PC 不在线；保留所选，供重新发送
                state.value = state.value.copy(busy = false, offline = true)
            } catch (e: Exception) {
                // e.message can be null, which leaves error null.
                state.value = state.value.copy(busy = false, error = e.message)
            }
        }
    }

    /** 从 Content Resolver 取显示名；失败回退到 lastPathSegment */
    private fun queryName(uri: Uri): String? {
        app.contentResolver.query(uri, null, null, null, null)?.use {
            val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Only the first row's display name is read; a missing column falls through to the
            // path segment.
            if (idx >= 0 && it.moveToFirst()) return it.getString(idx)
        }
        return uri.lastPathSegment
    }
}
