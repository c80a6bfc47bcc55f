package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.CommandPayload

class PlayerViewModel(private val app: DataOsApp) : ViewModel() {
    private var rescuePoller: Job? = null

    val state = MutableStateFlow(UiState())

    private var jobPoller: Job? = null

    /** 取出电脑地址与设备令牌；未配对时把状态置为失败并返回 null */
    suspend fun pairingOr(failNote: String): Pair<String, String>? {
        val p = app.settings.pairing.first()
        val url = p.pcUrl
        val token = p.deviceToken
        if (url.isNullOrBlank() || token.isNullOrBlank()) {
            state.value = state.value.copy(jobStatus = "failed", error = failNote)
            return null
        }
        return url to token
    }

    // ---------- 影音急救 ----------

    fun startRescueScan() {
        val mc = state.value.source ?: return
        if (mc.kind != "pc") {
            state.value = state.value.copy(jobStatus = "failed", error = "仅电脑源支持影音急救")
            return
        }
        viewModelScope.launch {
            val (url, token) = pairingOr("未配对，无法下发电脑指令") ?: return@launch
            // Clearing the old scan and suggestions first means applyRescue returns early until
            // this scan delivers new suggestions.
            state.value = state.value.copy(jobStatus = "scanning", rescueScan = emptyList(), rescueSuggested = false,
                rescueSuggestions = null,
                error = "电脑正在诊断（探测/采样/响度测量约需几十秒）")
            try {
                val r = app.api.command(url, token, "MEDIA_RESCUE_SCAN",
                    mapOf("assetId" to mc.assetId.toString()))
                val taskId = r.result?.taskId
                if (taskId == null) {
                    state.value = state.value.copy(jobStatus = "failed",
                        error = r.result?.note ?: "指令被拒绝")
                } else {
                    // Only one rescue poll runs at a time; starting a new scan cancels the
                    // previous one.
                    rescuePoller?.cancel()
                    rescuePoller = viewModelScope.launch {
                        // This loop ends only when the task reports complete or the view model
                        // scope is cancelled, with no attempt limit.
                        while (true) {
                            // Waits 1.5 s before each status check, including the first.
                            delay(1500)
                            try {
                                val s = app.api.commandStatus(url, token, taskId)
                                if (s.complete) {
                                    val scan = s.result?.rescueScan
                                    state.value = state.value.copy(
                                        jobStatus = if (scan != null) "done" else "failed",
                                        rescueScan = scan,
                                        rescueSuggested = s.result?.rescueSuggested ?: false,
                                        rescueSuggestions = s.result?.rescueSuggestions,
                                        jobMsg = s.result?.note)
                                    return@launch
                                }
                            } catch (_: Exception) { /* 继续轮询 */ }
                        }
                    }
                }
            } catch (e: Exception) {
                state.value = state.value.copy(jobStatus = "failed", error = e.message)
            }
        }
    }

    /** 一键应用急救 */
    fun applyRescue() {
        val cur = state.value
        val mc = cur.source ?: return
        val sug = cur.rescueSuggestions ?: return
        viewModelScope.launch {
            val (url, token) = pairingOr("未配对，无法下发电脑指令") ?: return@launch
            state.value = state.value.copy(jobStatus = "working", jobMsg = "修复任务执行中…")
            try {
                val r = app.api.command(url, token, "MEDIA_RESCUE_FIX",
                    mapOf(
                        "assetId" to mc.assetId.toString(),
                        "denoiseFilter" to (sug.denoise.filter ?: ""),
                        "denoiseDetail" to (sug.denoise.detail ?: ""),
                        "colorMode" to sug.colorMode,
                        "container" to sug.container,
                        "deliver" to "true",
                    ))
                val taskId = r.result?.taskId
                if (taskId == null) {
                    state.value = state.value.copy(jobStatus = "failed",
                        jobMsg = r.result?.note ?: "修复任务启动失败")
                    return@launch
                }
                var done: CommandPayload? = null
                while (true) {
                    delay(1500)
                    val s = app.api.commandStatus(url, token, taskId)
                    // A failed status request leaves this loop through the catch below.
                    if (s.complete) { done = s.result; break }
                }
                state.value = state.value.copy(
                    jobStatus = if (done != null) "done" else "failed",
                    jobMsg = done?.note)
            } catch (e: Exception) {
                state.value = state.value.copy(jobStatus = "failed", error = e.message)
            }
        }
    }

    // ---------- 电脑源 ----------

    /** 向电脑下发指令，并轮询任务状态 */
    fun sendPcJob(type: String, extra: Map<String, String> = emptyMap()) {
        val mc = state.value.source ?: return
        if (mc.kind != "pc") return
        viewModelScope.launch {
            val (url, token) = pairingOr("未配对，无法下发电脑指令") ?: return@launch
            state.value = state.value.copy(jobStatus = "working", jobMsg = "指令已下发…")
            try {
                val r = app.api.command(url, token, type,
                    mapOf("assetId" to mc.assetId.toString()) + extra)
                val taskId = r.result?.taskId
                val note = r.result?.note ?: "已下发"
                state.value = state.value.copy(jobMsg = note)
                // Without a task id, jobStatus stays "working" and only jobMsg shows the note.
                if (taskId == null) return@launch // 无任务：不轮询
                jobPoller?.cancel()
                jobPoller = viewModelScope.launch {
                    while (true) {
                        delay(1500)
                        val s = app.api.commandStatus(url, token, taskId)
                        if (s.complete) {
                            state.value = state.value.copy(
                                jobStatus = if (s.published == true) "done" else "failed",
                                jobMsg = s.result?.note)
                            return@launch
                        }
                    }
                }
            } catch (e: Exception) {
                // The error text goes to jobMsg here, while the rescue paths put it in error.
                state.value = state.value.copy(jobStatus = "failed", jobMsg = e.message)
            }
        }
    }
}
