/*
 * Polls the server for a rescue scan task and copies its progress into the player model's state
 * until the task reaches a final status or the coroutine scope is cancelled.
 */
package vip.yandao.shuziguajia.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollRescueScan(model: PlayerViewModel, p: Pair<String, String>, taskId: Long) {
    while (isActive) {
        // Waiting comes first, so the first check happens three seconds after polling starts.
        delay(3000)
        try {
            val d = model.app.api.taskDetail(p.first, p.second, taskId)
            when (d.status) {
                "done" -> {
                    val r = d.result
                    model.state.value = model.state.value.copy(
                        rescueStatus = "done",
                        rescueProblems = r?.problems ?: emptyList(),
                        rescueSuggestions = r?.suggestions,
                        rescueNote = if ((r?.problems ?: emptyList()).isEmpty()) "七项检查全部通过，未发现问题" else "发现 ${(r?.problems ?: emptyList()).size} 个问题"
                    )
                    return
                }
                "cancelled", "failed" -> {
                    // Without an error message, the raw status fills the note.
                    model.state.value = model.state.value.copy(rescueStatus = "failed", rescueNote = "诊断未完成：" + (d.error ?: d.status))
                    return
                }
                else -> model.state.value = model.state.value.copy(rescueStatus = "scanning")
            }
        } catch (e: Exception) {
            // Errors are ignored; polling retries after the next delay
        }
    }
}
