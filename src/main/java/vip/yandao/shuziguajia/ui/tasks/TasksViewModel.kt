/*
 * Keeps the tasks screen's state in one MutableStateFlow and updates it from calls to app.api.
 * Each action reads the current pairing once and passes its pcUrl and deviceToken, or empty
 * strings when null. start and cancel send a command and then call refresh to reload the task
 * list. A PcOfflineException sets offline, and any other exception puts its message in error.
 */
package vip.yandao.shuziguajia.ui.tasks

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.MobileApi
import vip.yandao.shuziguajia.api.TaskCard

class TasksViewModel(private val app: DataOsApp) : ViewModel() {

    data class UiState(
        val loading: Boolean = true,
        val offline: Boolean = false,
        val error: String? = null,
        val note: String? = null,
        val tasks: List<TaskCard> = emptyList(),
        val busyTaskId: Long? = null
    )

    /**
     * Starts as loading with no tasks until the first refresh returns.
     */
    val state = MutableStateFlow(UiState())

    fun refresh() {
        viewModelScope.launch {
            // first() takes a single snapshot, so this call does not see later pairing changes.
            val p = app.settings.pairing.first()
            try {
                val tasks = app.api.tasks(p.pcUrl ?: "", p.deviceToken ?: "")
                state.value = state.value.copy(loading = false, offline = false, tasks = tasks)
            } catch (e: MobileApi.PcOfflineException) {
                state.value = state.value.copy(loading = false, offline = true)
            } catch (e: Exception) {
                state.value = state.value.copy(loading = false, error = e.message)
            }
        }
    }

    fun start(type: String, note: String) {
        viewModelScope.launch {
            val p = app.settings.pairing.first()
            try {
                val r = app.api.command(p.pcUrl ?: "", p.deviceToken ?: "", type, emptyMap())
                // A note from the command's result wins over the caller's note.
                state.value = state.value.copy(note = r.result?.note ?: note)
                refresh()
            } catch (e: MobileApi.PcOfflineException) {
                state.value = state.value.copy(offline = true)
            } catch (e: Exception) {
                state.value = state.value.copy(error = e.message)
            }
        }
    }

    fun cancel(taskId: Long) {
        val current = state.value
        // Only one cancel runs at a time. busyTaskId is set before launching, so a second tap that
        // comes before the request finishes returns here.
        if (current.busyTaskId != null) return
        state.value = current.copy(error = null, note = null, busyTaskId = taskId)
        viewModelScope.launch {
            val p = app.settings.pairing.first()
            try {
                app.api.command(p.pcUrl ?: "", p.deviceToken ?: "", "CANCEL_TASK", mapOf("taskId" to taskId.toString()))
                state.value = state.value.copy(note = "已请求取消任务 #$taskId", busyTaskId = null)
                refresh()
            } catch (e: MobileApi.PcOfflineException) {
                state.value = state.value.copy(offline = true, busyTaskId = null)
            } catch (e: Exception) {
                state.value = state.value.copy(error = e.message, busyTaskId = null)
                // This path still reloads the list after a failure, while the offline path above
                // does not.
                refresh()
            }
        }
    }
}
