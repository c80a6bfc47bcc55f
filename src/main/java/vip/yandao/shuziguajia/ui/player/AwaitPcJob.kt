/*
 * Polls the computer for a task's status until the task ends or the scope is cancelled. A status
 * of done records completion, picks a note and reloads versions. A status of cancelled or failed
 * marks the task failed with its error, or its status if there is no error. Any other status only
 * updates the progress note.
 */
package vip.yandao.shuziguajia.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// 每 3 秒轮询电脑端任务进度，直到完成、失败或取消
internal suspend fun awaitPcJob(scope: CoroutineScope, vm: PlayerViewModel, p: Pair<String, String>, taskId: Long) {
    while (scope.isActive) {
        // The wait comes before each query, so the first check happens three seconds after start.
        delay(3000)
        try {
            val t = vm.app.api.taskDetail(p.first, p.second, taskId)
            when (t.status) {
                "done" -> {
                    vm.state.value = vm.state.value.copy(
                        rescueStatus = "done",
                        rescueJobNote = t.result?.note ?: (if (t.result?.derivedAssetId != null) "电脑处理完成，派生文件已生成（原始不动）→ 到「播放引擎」面板的版本列表播放" else "电脑处理完成")
                    )
                    vm.loadVersions()
                    return
                }
                "cancelled", "failed" -> {
                    vm.state.value = vm.state.value.copy(rescueStatus = "failed", rescueJobNote = "电脑处理未完成：${t.error ?: t.status}")
                    return
                }
                else -> vm.state.value = vm.state.value.copy(rescueJobNote = "电脑处理中…（大文件可能需要几分钟，可离开此页）")
            }
        } catch (_: Exception) { /* 出错时继续轮询 */ }
    }
}
