/*
 * Lazy-list item for adjusting the subtitle offset: a scrollable row of step chips around a reset
 * chip, then an exact-entry row. Every control calls setSubOffset with a new absolute offset in
 * milliseconds; the step chips work it out by adding their delta to the offset held in state.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 一键调偏移 + ±0.1s 步进。chip 行里有 [-100ms][+100ms][重置] 按钮，
 * 以及预设（0.5s / 1s / 2s）；下方是精确偏移行。
 */
@Composable
internal fun LazyItemScope.SubOffsetControls(
    vm: PlayerViewModel,
    state: State<PlayerViewModel.UiState>,
) {
    run {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Scrolls sideways so that all nine chips stay reachable on narrow screens.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The offset is read from state when the chip is clicked, not when it is composed,
                // so taps stack: from 300 ms, tapping −500 ms gives −200 ms.
                listOf(
                    -2_000L to "−2s", -1_000L to "−1s",
                    -500L to "−0.5s", -100L to "−100ms",
                ).forEach { (delta, label) ->
                    AssistChip(
                        onClick = { vm.setSubOffset(state.value.subOffsetMs + delta) },
                        label = { Text(label) }
                    )
                }
                // Sets the offset to zero whatever its current value.
                AssistChip(
                    onClick = { vm.setSubOffset(0L) },
                    label = { Text("重置") }
                )
                // These mirror the negative steps, so −100 ms then +100 ms returns to the starting
                // offset.
                listOf(
                    100L to "+100ms", 500L to "+0.5s",
                    1_000L to "+1s", 2_000L to "+2s",
                ).forEach { (delta, label) ->
                    AssistChip(
                        onClick = { vm.setSubOffset(state.value.subOffsetMs + delta) },
                        label = { Text(label) }
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Shows the current offset and passes the entered value straight to setSubOffset.
            SubOffsetExactRow(state.value.subOffsetMs) { vm.setSubOffset(it) }
        }
    }
}
