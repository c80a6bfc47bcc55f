package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 音量增强滑块，范围 0.5–2 倍。 */
internal fun VolumeBoostSlider(
    vm: PlayerViewModel,
    state: State<PlayerViewModel.UiState>,
): @Composable LazyItemScope.() -> Unit = {
    val volumeBoost = state.value.volumeBoost
    Slider(value = volumeBoost, onValueChange = { vm.setVolumeBoost(it) }, valueRange = 0.5f..2f)
}
