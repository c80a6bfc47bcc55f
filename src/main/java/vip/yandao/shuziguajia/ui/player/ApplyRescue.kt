/*
 * Applies rescue suggestions in two steps. Any audioDelayMs value takes effect locally at once.
 * The full set is then sent as JSON to the paired computer, and the reply's applied flag and note
 * are stored in player state.
 */
package vip.yandao.shuziguajia.ui.player

import vip.yandao.shuziguajia.api.RescueSuggestions

// 应用救援建议：音频延迟本地即时应用；其余写入电脑配置（原始文件不动）
internal suspend fun applyRescue(vm: PlayerViewModel, sug: RescueSuggestions, src: PlayerViewModel.MediaSource) {
    // This runs before the pairing check, so the local offset still holds when the device is
    // unpaired or the command throws.
    sug.delays["audioDelayMs"]?.let { vm.setAudioOffset(it) }
    try {
        val p = vm.pairingOr("未配对，无法写入电脑配置") ?: return
        val json = vm.app.api.json.encodeToString(RescueSuggestions.serializer(), sug)
        val r = vm.app.api.command(
            p.first, p.second, "MEDIA_RESCUE_APPLY",
            mapOf("assetId" to src.assetId.toString(), "suggestionsJson" to json)
        )
        vm.state.value = vm.state.value.copy(
            rescueApplied = r.result?.applied == true,
            rescueNote = if (r.result?.applied == true) "建议已应用（播放态配置，原始文件不动）" else r.result?.note ?: ""
        )
        // 兼容模式建议且未选引擎 → 切 L2
        if (sug.compatMode && vm.state.value.engineRoute == "L0") vm.switchToL2()
    } catch (e: Exception) {
        vm.state.value = vm.state.value.copy(rescueNote = "${e.message}")
    }
}
