package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.MediaVersion

class PlayerViewModel(internal val app: DataOsApp) : ViewModel() {

    val state = MutableStateFlow(UiState())
    private var l3Poller: Job? = null

    private fun pollCompatTask() {
        if (l3Poller?.isActive == true) return
        l3Poller = viewModelScope.launch {
            val taskId = state.value.l3TaskId ?: return@launch
            val pairingSnapshot = app.settings.pairing.first()
            val base = pairingSnapshot.pcUrl ?: ""
            val t0 = pairingSnapshot.deviceToken ?: ""
            while (isActive) {
                delay(3000L)
                try {
                    val tasks = app.api.tasks(base, t0)
                    val task = tasks.firstOrNull { it.id == taskId } ?: return@launch
                    // Mirror the task status; stop polling once it reaches a final state.
                    when (task.status) {
                        "done" -> {
                            state.value = state.value.copy(l3Status = "done")
                            loadVersions()
                            return@launch
                        }
                        "failed", "cancelled" -> {
                            state.value = state.value.copy(l3Status = task.status)
                            return@launch
                        }
                        else -> state.value = state.value.copy(l3Status = task.status)
                    }
                } catch (e: Exception) {
                    // Transient errors: try again on the next poll.
                }
            }
        }
    }

    fun loadVersions() {
        val s = state.value.source ?: return
        if (s.kind != "" || s.fileToken == null) return
        viewModelScope.launch {
            try {
                ensureFreshToken()
                val tok = state.value.source?.fileToken ?: return@launch
                val base = pcBase()
                val rawUrl = base.trimEnd(*charArrayOf()) + "/api/mobile/media" + "/" + s.assetId + "/versions" + "?token=" + URLEncoder.encode(tok, "UTF-8")
                state.value = state.value.copy(versions = app.api.fetchVersions(rawUrl).versions)
            } catch (e: Exception) {
                // Versions are optional; a failed fetch leaves playback untouched.
            }
        }
    }

    fun playVersion(v: MediaVersion) {
        viewModelScope.launch {
            val wanted = "${pcBase().trimEnd(*charArrayOf())}${v.requestUrl}"
            val newToken = PlayerEngineAdapter.tokenOf(v.requestUrl)
            // Point the source at the chosen version, clear version-specific
            // state and restart playback from the beginning.
            state.value = state.value.copy(
                source = state.value.source?.copy(
                    assetId = v.id,
                    directUrl = wanted,
                    fileToken = newToken,
                ),
                audioTracks = emptyList(),
                subtitleTracks = emptyList(),
                selectedSubtitleId = null,
                error = null,
                convertInProgress = false,
                convertEta = "",
                convertMessage = "",
                convertTaskId = null,
                convertCandidates = emptyList(),
                speedSegments = emptyList(),
                convertPct = 0,
                convertPolledAtMs = 0L,
                versions = emptyList(),
            )
            swapMediaItem(wanted, startMs = 0L)
        }
    }

}
