/*
 * Lazy-list item that passes the UI state's two anchors, drift, note and error to SubDriftSection,
 * and sends its capture, nudge, apply and clear callbacks to the view model.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 字幕不同步校准（双锚点线性漂移）。 */
@Composable
internal fun LazyItemScope.SubDriftItem(
    vm: PlayerViewModel,
    state: State<PlayerViewModel.UiState>,
) {
    run {
        // Position goes from milliseconds to seconds as a Double, so 12500 ms becomes 12.5.
        SubDriftSection(
            state.value.subAnchorA,
            state.value.subAnchorB,
            state.value.subDrift,
            state.value.subDriftNote,
            state.value.subDriftError,
            state.value.positionMs / 1000.0,
            { vm.captureSubAnchor(it) },
            { which, delta -> vm.nudgeSubAnchor(which, delta) },
            { x1, y1, x2, y2 -> vm.applySubDrift(x1, y1, x2, y2) },
            { vm.clearSubDrift() }
        )
    }
}
