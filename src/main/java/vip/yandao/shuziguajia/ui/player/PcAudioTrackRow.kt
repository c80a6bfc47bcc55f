package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Row for one PC audio track in the player's audio-track list. A filled dot marks the
 * track whose id ("p" + index) matches the selected audio track; the click handler is
 * remembered per `(vm, track)`.
 */
class PcAudioTrackRow(
        private val items: List<Any?>,
        private val vm: PlayerViewModel,
        private val state: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uiState = uiStateOf(state)
        // Every item in this list must be a PcAudioTrack, or the cast throws ClassCastException.
        val track = items[index] as PlayerViewModel.PcAudioTrack
        // Keyed on vm and track, so the click handler is rebuilt only when one of them changes.
        val onClick = remember(vm, track) { SelectPcAudioTrack(vm, track) }
        Row(
                modifier =
                        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
        ) {
            // The selection id has a "p" prefix, so track idx 2 is marked only when
            // selectedAudioTrack is "p2".
            Text(text = if (uiState.selectedAudioTrack == "p${track.idx}") "● " else "○ ", fontSize = 14.sp)
            Text(text = track.label, fontSize = 14.sp)
        }
    }
}
