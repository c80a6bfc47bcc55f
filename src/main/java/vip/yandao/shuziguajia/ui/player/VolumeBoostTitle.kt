package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 音量增强标题行，显示当前增益百分比。 */
internal fun VolumeBoostTitle(state: State<PlayerViewModel.UiState>): @Composable LazyItemScope.() -> Unit = {
    SheetTitle("音量增强（${(state.value.volumeBoost * 100).toInt()}%）")
}
