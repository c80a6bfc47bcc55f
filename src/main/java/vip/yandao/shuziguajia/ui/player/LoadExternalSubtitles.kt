/*
 * Fetches an asset's subtitle list from the computer and turns each relative requestUrl into a
 * full URL. It selects the first entry when the list is not empty, and leaves state untouched on
 * any error.
 */
package vip.yandao.shuziguajia.ui.player

import java.net.URLEncoder

internal suspend fun loadExternalSubtitles(vm: PlayerViewModel, pcUrl: String, assetId: Long, fileToken: String) {
    try {
        val url = "${pcUrl.trimEnd('/')}/api/mobile/media/$assetId/subtitles?token=" + URLEncoder.encode(fileToken, "UTF-8")
        val list = vm.app.api.fetchSubtitles(url)
        vm.state.value = vm.state.value.copy(externalSubs = list.map { PlayerViewModel.SubtitleItem(it.name, pcUrl.trimEnd('/') + it.requestUrl) })
        if (list.isNotEmpty()) vm.selectExternalSub(0)
    } catch (_: Exception) { /* 无外挂字幕 */ }
}
