/*
 * Draws one clickable row for an audio track in a lazy list. The constructor keeps the shared item
 * list, view model and UI state. Each invoke call reads the current state, takes the item at the
 * given index as a TrackInfo, and shows a selection dot followed by its label.
 */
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
 * Row for one audio track given as `TrackInfo` (id + label). A filled dot marks the
 * track whose id matches the selected audio track.
 */
class AudioTrackRow(
        private val items: List<Any?>,
        private val vm: PlayerViewModel,
        private val state: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uiState = uiStateOf(state)
        // The cast throws if the item at this index is not a TrackInfo, so only indices that hold
        // TrackInfo items may be routed here.
        val info = items[index] as PlayerViewModel.TrackInfo
        // Keyed on vm and info so that recomposition reuses the same click handler until either
        // one changes.
        val onClick = remember(vm, info) { SelectAudioTrack(vm, info) }
        Row(
                modifier =
                        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
        ) {
            // The filled dot appears only when this track's id equals selectedAudioTrack from the
            // state just read; every other track gets a hollow dot.
            Text(text = if (uiState.selectedAudioTrack == info.id) "● " else "○ ", fontSize = 14.sp)
            Text(text = info.label, fontSize = 14.sp)
        }
    }
}
