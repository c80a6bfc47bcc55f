/*
 * Shows two rows of tool chips and, below them, an optional status line for a rescue job. Seven of
 * the eight chips call sendPcJob with a job type string, most with a parameter map. The last chip
 * calls requestCompatCopy instead. The status line is read from the UiState passed in, so it
 * recomposes whenever that state changes.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 音视频处理快捷操作（下发 PC 任务）及救援任务状态提示。 */
@Composable
internal fun PlayerToolChipsContent(
    item: LazyItemScope,
    model: PlayerViewModel,
    state: State<PlayerViewModel.UiState>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row remembers its own scroll state, so the two rows scroll independently. Chips
        // wider than the screen stay reachable by swiping sideways instead of wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // All four chips in this row share the job type MEDIA_AUDIO_FIX and differ only in
            // their fixType value. Adding another audio fix means adding a new fixType here, not a
            // new job type.
            AssistChip(
                onClick = {
                    model.sendPcJob(
                        "MEDIA_AUDIO_FIX",
                        mapOf("fixType" to "LOUDNESS_NORMALIZE"),
                    )
                },
                label = {
                    ToolChipLabel("均值 -12LUFS", "音量均衡")
                },
            )
            AssistChip(
                onClick = { model.sendPcJob("MEDIA_AUDIO_FIX", mapOf("fixType" to "VOICE_BOOST")) },
                label = {
                    ToolChipLabel("人声增强", "人声")
                },
            )
            AssistChip(
                onClick = { model.sendPcJob("MEDIA_AUDIO_FIX", mapOf("fixType" to "AUDIO_DENOISE")) },
                label = {
                    ToolChipLabel("音频降噪", "降噪")
                },
            )
            AssistChip(
                onClick = { model.sendPcJob("MEDIA_AUDIO_FIX", mapOf("fixType" to "MONO_TO_STEREO")) },
                label = {
                    ToolChipLabel("单声道提升", "声像")
                },
            )
        }
        // Fixed 8dp gap between the audio-fix row and the conversion row, matching the spacing
        // between chips.
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AssistChip(
                onClick = { model.sendPcJob("MEDIA_EXTRACT_AUDIO", mapOf("format" to "mp3")) },
                label = {
                    ToolChipLabel("提取 MP3 音轨", "纯音频")
                },
            )
            // The only sendPcJob call without a parameter map, so it relies on the default
            // sendPcJob declares for its second argument.
            AssistChip(
                onClick = { model.sendPcJob("MEDIA_ENHANCE") },
                label = {
                    ToolChipLabel("超分增强", "画质")
                },
            )
            AssistChip(
                onClick = { model.sendPcJob("MEDIA_TRANSCODE_H265", mapOf("preset" to "save_space")) },
                label = {
                    ToolChipLabel("压缩为 1440P H.265", "省空间")
                },
            )
            // Unlike its neighbours, this chip goes through requestCompatCopy rather than calling
            // sendPcJob directly.
            AssistChip(
                onClick = { model.requestCompatCopy() },
                label = {
                    ToolChipLabel("生成兼容版", "极小体积")
                },
            )
        }
        // Copied into a local so the null check below smart-casts it to a non-null String for
        // Text. Reading state.value.rescueJobNote twice would not allow that.
        val rescueJobNote = state.value.rescueJobNote
        if (rescueJobNote != null) {
            // Only the exact status string "failed" selects the theme error colour. Any other
            // value, for example "running" or null, falls back to the fixed orange.
            val rescueColor =
                if (state.value.rescueStatus == "failed") {
                    MaterialTheme.colorScheme.error
                } else {
                    Color(0xFFFB8C00)
                }
            Text(
                text = rescueJobNote,
                modifier = Modifier.padding(top = 6.dp),
                color = rescueColor,
                fontSize = 12.sp,
            )
        }
    }
}
