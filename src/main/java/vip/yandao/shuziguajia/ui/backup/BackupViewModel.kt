/*
 * Loads backup status from the paired PC into a single UiState flow and sends commands to it. Both
 * refresh and send read the stored pairing first, then call the API with its URL and token. An
 * offline exception sets the offline flag, and any other failure stores its message as the error.
 * After a command succeeds, or fails with anything other than offline, refresh runs again so the
 * status reloads.
 */
package vip.yandao.shuziguajia.ui.backup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.BackupStatus
import vip.yandao.shuziguajia.api.MobileApi

class BackupViewModel(private val app: DataOsApp) : ViewModel() {
    data class UiState(
        val loading: Boolean = true,
        val offline: Boolean = false,
        val error: String? = null,
        val note: String? = null,
        val status: BackupStatus? = null,
        val busy: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state = _state

    fun refresh() {
        viewModelScope.launch {
            val p = app.settings.pairing.first()
            try {
                // Missing pairing values are passed as empty strings, not null.
                val status = app.api.backupStatus(p.pcUrl.orEmpty(), p.deviceToken.orEmpty())
                _state.value = _state.value.copy(loading = false, offline = false, status = status)
            } catch (e: MobileApi.PcOfflineException) {
                _state.value = _state.value.copy(loading = false, offline = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message)
            }
        }
    }

    fun send(type: String) {
        // Busy is set before the coroutine launches, so a second tap made while a command is in
        // flight returns here.
        if (_state.value.busy) return
        _state.value = _state.value.copy(error = null, note = null, busy = true)
        viewModelScope.launch {
            val p = app.settings.pairing.first()
            try {
                val result = app.api.command(p.pcUrl.orEmpty(), p.deviceToken.orEmpty(), type, emptyMap())
                // A missing note in the result falls back to a fixed confirmation text.
                _state.value = _state.value.copy(busy = false, note = result.result?.note ?: "指令已执行")
                refresh()
            } catch (e: MobileApi.PcOfflineException) {
                _state.value = _state.value.copy(busy = false, offline = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(busy = false, error = e.message)
                refresh()
            }
        }
    }
}
