/*
 * Renders one lazy-list item of the player screen: a caption, a chip that starts the view model's
 * rescue scan, and an optional note about the result. The chip label and the note color are both
 * chosen from UiState.rescueStatus, read through the shared State, so the item recomposes as the
 * view model updates it.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PlayerScreenItemContent(
    private val state: State<PlayerViewModel.UiState>,
    private val model: PlayerViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Column {
            Text(
                "声音 · 字幕 · 画面 · 音画同步 · 编码 · HDR · 损坏 —— 电脑诊断只读源文件，修复全部生成派生文件（原始永不动）",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A scan already in progress is not restarted
                val onRescue = remember(state, model) { { if (state.value.rescueStatus != "scanning") model.startRescueScan() } }
                AssistChip(onClick = onRescue, label = {
                    val rs = state.value.rescueStatus
                    Text(
                        when (rs) {
                            "scanning" -> "诊断中…"
                            "failed" -> "诊断失败（点击重试）"
                            "done" -> "重新诊断"
                            else -> "诊断当前视频并列出所有可修复问题"
                        }
                    )
                })
            }
            // Nothing is drawn when rescueNote is null, and the error color applies only while the
            // status is "failed".
            state.value.rescueNote?.let { note ->
                Text(
                    note, fontSize = 12.sp,
                    color = if (state.value.rescueStatus == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
