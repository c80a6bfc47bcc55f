/*
 * Renders the quick-record card by reading st.value on each recomposition and drawing the icon,
 * text and button that fit that state. The buttons only send start or stop requests to
 * QuickRecordService with the held context. New states come back solely through st, so this class
 * never changes what it shows by itself. Elapsed time is read from tick. The granted flag decides
 * whether a start request goes to the service at once or to the reqPerm launcher first.
 */
package vip.yandao.shuziguajia.ui.record

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import vip.yandao.shuziguajia.service.QuickRecordService
import vip.yandao.shuziguajia.service.QuickRecordState
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.i18n.I18n

/**
 * The recorder card body: shows the current [QuickRecordState] and the matching
 * start, stop, restart and retry actions.
 */
internal class QuickRecordCardContent(
    private val i18n: I18n,
    private val context: Context,
    private val reqPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val st: State<QuickRecordState>,
    private val tick: MutableLongState,
    private val granted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Binding the state to s lets the Saved and Error branches read their fields through
            // smart casts. Reading st.value here makes the card recompose whenever the state
            // changes.
            when (val s = st.value) {
                QuickRecordState.Idle -> {
                    Icon(Icons.Default.Mic, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(i18n.t("qr_hint"), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = { startRecording() }, Modifier.fillMaxWidth()) { StartButtonContent(i18n)(this) }
                }
                is QuickRecordState.Recording -> {
                    // The error tint marks an active recording, set apart from the primary tint
                    // used while idle.
                    Icon(Icons.Default.Mic, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.error)
                    // The tick counts elapsed seconds; the running second is shown as already started.
                    Text(Format.duration((tick.longValue + 1) * 1000),
                        style = MaterialTheme.typography.headlineMedium)
                    Text(i18n.t("qr_recording"), textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium)
                    // Stop goes straight to the service with no permission check. The card then
                    // waits for Saving and then Saved or Error to arrive through st.
                    Button(
                        onClick = { QuickRecordService.stop(context) },
                        Modifier.fillMaxWidth(),
                    ) { StopButtonContent(i18n)(this) }
                }
                // Saving shows no button, so nothing can be started or stopped while the file is
                // being written.
                QuickRecordState.Saving -> {
                    CircularProgressIndicator(Modifier.size(56.dp))
                    Text(i18n.t("qr_saving"))
                }
                is QuickRecordState.Saved -> {
                    Icon(Icons.Default.Mic, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
                    Text(i18n.t("qr_saved"), style = MaterialTheme.typography.titleLarge)
                    // take(16) cuts a longer hash to its first 16 characters. A shorter hash is
                    // shown whole, still followed by the ellipsis.
                    Text("SHA-256 ${s.sha256.take(16)}…", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    Text("${Format.duration(s.durationMs)} · ${Format.bytes(s.size)}")
                    Spacer(Modifier.height(4.dp))
                    // Record again calls start directly and does not consult granted, unlike the
                    // Idle and Error buttons.
                    OutlinedButton(onClick = { QuickRecordService.start(context) }, Modifier.fillMaxWidth()) {
                        RecordAgainButtonContent(i18n)(this)
                    }
                }
                is QuickRecordState.Error -> {
                    Text(i18n.t("qr_err_title"), style = MaterialTheme.typography.titleMedium)
                    Text(s.message, color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                    // Retry passes through the same permission gate as the first start.
                    Button(onClick = { retryRecording() }, Modifier.fillMaxWidth()) { RetryButtonContent(i18n)(this) }
                }
            }
        }
    }

    /** Starts recording once the microphone permission is granted, otherwise asks for it. */
    private fun retryRecording() {
        // granted is read at click time, so a grant noted after composition counts on the next
        // tap.
        if (granted.value) QuickRecordService.start(context)
        else reqPerm.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Used by the Idle button. When granted is true, the service starts at once. Otherwise only
     * the RECORD_AUDIO dialog opens, and this method does not start recording once the dialog
     * returns.
     */
    private fun startRecording() {
        if (granted.value) QuickRecordService.start(context)
        else reqPerm.launch(Manifest.permission.RECORD_AUDIO)
    }
}
