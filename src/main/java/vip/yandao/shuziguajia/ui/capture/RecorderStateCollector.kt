/*
 * Collects recorder state for the view model; states other than Saved are ignored.
 */
package vip.yandao.shuziguajia.ui.capture

import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.service.RecorderState

/**
 * [CaptureViewModel] 的录制状态收集器：收到 [RecorderState.Saved] 时刷新列表。
 */
internal class RecorderStateCollector(
    private val viewModel: CaptureViewModel,
) : FlowCollector<RecorderState> {
    override suspend fun emit(value: RecorderState) {
        // Each Saved emission triggers one refresh, even when it repeats.
        if (value is RecorderState.Saved) viewModel.refresh()
    }
}
