/*
 * Renders one lazy-list item for audio sync: a hint line, a horizontally scrolling row of chips
 * that step the audio offset through model.setAudioOffset, and a warning shown when the state says
 * the audio track is absent.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Manual audio/video sync offset: chips shift the current offset in the view model.
@Composable
internal fun LazyItemScope.AudioOffsetControls(model: PlayerViewModel, s: State<PlayerViewModel.UiState>) {
    Column {
        Text("音频慢于画面 → 调负；音频快于画面 → 调正",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // horizontalScroll keeps all five chips reachable on narrow screens instead of clipping
        // them.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Steps are relative and read s.value at tap time, so rapid taps build on the latest
            // offset: from 50, tapping -100 requests -50.
            AssistChip(onClick = { model.setAudioOffset(s.value.audioOffsetMs - 100) }, label = { Text("调负-100") })
            AssistChip(onClick = { model.setAudioOffset(s.value.audioOffsetMs - 25) }, label = { Text("调负-25") })
            // This chip sets zero directly rather than stepping from the current offset.
            AssistChip(onClick = { model.setAudioOffset(0) }, label = { Text("0") })
            AssistChip(onClick = { model.setAudioOffset(s.value.audioOffsetMs + 25) }, label = { Text("调正+25") })
            AssistChip(onClick = { model.setAudioOffset(s.value.audioOffsetMs + 100) }, label = { Text("调正+100") })
        }
        Spacer(Modifier.height(8.dp))
        // probeAudioMissing is a nullable Boolean, so comparing with true treats null as not
        // missing.
        if (s.value.noAudioDetected || s.value.probeAudioMissing == true) {
            Text("⚠ 诊断：本片无音频轨，调音量/偏移无效，请用「播放引擎」面板让电脑急救",
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
