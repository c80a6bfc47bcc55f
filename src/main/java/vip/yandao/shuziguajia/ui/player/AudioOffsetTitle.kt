package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 音画同步偏移标题行，显示当前偏移量。 */
internal fun AudioOffsetTitle(state: State<PlayerViewModel.UiState>): @Composable LazyItemScope.() -> Unit = {
    SheetTitle("Audio Offset 音画同步（${fmtOffset(state.value.audioOffsetMs.toLong())}）")
}
