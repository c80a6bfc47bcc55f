/*
 * Keeps the search screen's state in one StateFlow of immutable UiState snapshots, each change
 * made through copy so untouched fields carry over. search() first looks up local media and then,
 * only when the phone is paired, asks the PC through app.api. Both results are folded into one
 * state update, so local hits still show when the PC call fails. downloadToPhone and openOnPc send
 * commands to the PC using the pairing read at the start of each call. An offline exception sets
 * the offline flag, while other exceptions put their message in error.
 */
package vip.yandao.shuziguajia.ui.search

import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.AssetCard
import vip.yandao.shuziguajia.api.MobileApi
import vip.yandao.shuziguajia.api.SearchResponse
import vip.yandao.shuziguajia.local.LocalMedia

/**
 * 搜索：本机命中 + 电脑命中。
 *
 * 先查本机索引，再向电脑发起搜索；电脑离线时只标记电脑那区，本机结果照常显示。
 */
class SearchViewModel(private val app: DataOsApp) : ViewModel() {
    /**
     * Every field has a default, so UiState() is the idle screen with no query, no results and
     * nothing running.
     */
    data class UiState(
        val query: String = "",
        val searched: Boolean = false,
        // 本机命中
        val localBusy: Boolean = false,
        val localResults: List<LocalMedia.LocalItem> = emptyList(),
        // 电脑命中：等电脑回话
        val busy: Boolean = false,
        val error: String? = null,
        val offline: Boolean = false,
        val response: SearchResponse? = null,
        // busyAssetId：正在请电脑传过来的文件；note：完成的提示。
        val busyAssetId: Long? = null,
        val note: String? = null,
    )

    /**
     * Each method reads state.value and writes back a copy, so fields it does not name stay as
     * they were.
     */
    val state = MutableStateFlow(UiState())

    fun updateQuery(q: String) {
        /**
         * Typing clears the last attempt's error and offline flags but leaves old results visible
         * until the next search.
         */
        state.value = state.value.copy(query = q, error = null, offline = false)
    }

    fun search() {
        // Both searches use the trimmed text: "  cat " searches "cat", while state.query keeps the
        // spaces as typed.
        val q = state.value.query.trim()
        // Returns while either half of an earlier search is still busy, so two searches never
        // overlap.
        if (q.isBlank() || state.value.busy || state.value.localBusy) return
        // Both busy flags are set before the coroutine starts, and each branch below clears both
        // of them again.
        state.value = state.value.copy(
            localBusy = true, busy = true, error = null, offline = false, note = null,
        )
        viewModelScope.launch {
            // 本机命中：不经过电脑，离线也能搜
            val local = runCatching { LocalMedia.searchLocal(app, q) }.getOrDefault(emptyList())

            // 电脑命中：等电脑返回结果
            val pairing = app.settings.pairing.first()
            // When not paired, only local results are published and the PC response is cleared,
            // without setting offline or error.
            if (!pairing.isPaired) {
                state.value = state.value.copy(
                    searched = true,
                    localBusy = false,
                    localResults = local,
                    busy = false,
                    response = null,
                )
                return@launch
            }
            // 子协程的异常只在 await() 处抛出，不连带取消外层协程
            val deferred = supervisorScope {
                async {
                    app.api.search(
                        pairing.pcUrl ?: "",
                        pairing.deviceToken ?: "",
                        q,
                    )
                }
            }
            try {
                // await rethrows any failure from the api call, which sends it to the catch
                // branches below; the offline type is matched before the general one.
                val resp = deferred.await()
                state.value = state.value.copy(
                    busy = false,
                    searched = true,
                    localBusy = false,
                    localResults = local,
                    response = resp,
                )
            } catch (e: MobileApi.PcOfflineException) {
                // 电脑离线只动电脑这边；本机那区照常显示、照常可用
                state.value = state.value.copy(
                    busy = false,
                    searched = true,
                    localBusy = false,
                    localResults = local,
                    offline = true,
                    response = null,
                )
            } catch (e: Exception) {
                // Any other failure still publishes the local hits; if the exception has no
                // message, error stays null.
                state.value = state.value.copy(
                    busy = false,
                    searched = true,
                    localBusy = false,
                    localResults = local,
                    response = null,
                    error = e.message,
                )
            }
        }
    }

    /**
     * 把电脑命中的文件下载到手机：先请电脑给出下载链接，再下载到本地。
     * 同一时间只处理一个文件。
     */
    fun downloadToPhone(card: AssetCard) {
        // One download at a time: a non-null busyAssetId blocks new calls until the success path
        // or a catch branch resets it.
        if (state.value.busyAssetId != null) return
        state.value = state.value.copy(busyAssetId = card.id, error = null, note = null)
        viewModelScope.launch {
            val pairing = app.settings.pairing.first()
            try {
                val ticket = app.api.command(
                    pcUrl = pairing.pcUrl ?: "",
                    token = pairing.deviceToken ?: "",
                    type = "REQUEST_FILE",
                    payload = mapOf("assetId" to card.id.toString()),
                )
                // A ticket with no result or no downloadUrl throws through error(), so its text
                // reaches the generic catch branch and becomes the error.
                val link = ticket.result?.downloadUrl
                    ?: error("电脑未返回下载链接")

                // 存到应用私有的 Downloads 目录，没有外部存储时退回内部存储
                val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir
                // name keeps only the last path segment, so "a/b/report.pdf" saves as report.pdf
                // in dir; a blank name, "." or ".." falls back to something like dataos-42.
                val baseName = File(card.fileName).name
                    .takeUnless { it.isBlank() || it == "." || it == ".." }
                    ?: "dataos-${card.id}"
                val dest = File(dir, baseName)

                // A false return becomes the "下载失败" note rather than an error, and busyAssetId is
                // cleared either way.
                val ok = app.api.downloadToFile(pairing.pcUrl ?: "", link, dest)
                state.value = state.value.copy(
                    busyAssetId = null,
                    note = if (ok) "已保存到 ${dest.absolutePath}" else "下载失败",
                )
            } catch (e: MobileApi.PcOfflineException) {
                // The offline flag is shared with search, but the search results themselves are
                // left untouched.
                state.value = state.value.copy(offline = true, busyAssetId = null)
            } catch (e: Exception) {
                state.value = state.value.copy(error = e.message, busyAssetId = null)
            }
        }
    }

    /** "在电脑上打开"：请电脑打开这个文件。 */
    fun openOnPc(card: AssetCard) {
        // There is no busy guard here, so repeated taps each send their own command.
        viewModelScope.launch {
            val pairing = app.settings.pairing.first()
            try {
                app.api.command(
                    pcUrl = pairing.pcUrl ?: "",
                    token = pairing.deviceToken ?: "",
                    type = "OPEN_ASSET_ON_PC",
                    payload = mapOf("assetId" to card.id.toString()),
                )
                // The note is set as soon as command returns without throwing; the reply itself is
                // not examined.
                state.value = state.value.copy(note = "已让电脑打开：${card.fileName}")
            } catch (e: MobileApi.PcOfflineException) {
                state.value = state.value.copy(offline = true)
            } catch (e: Exception) {
                state.value = state.value.copy(error = e.message)
            }
        }
    }
}
