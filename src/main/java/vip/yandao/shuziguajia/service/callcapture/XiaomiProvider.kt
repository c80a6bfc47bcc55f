/*
 * Gives Xiaomi devices a provider id, a folder hint and four filename patterns, the same list
 * VivoProvider uses.
 */
package vip.yandao.shuziguajia.service.callcapture

/**
 * 小米：录音存于 存储/MIUI/sound_recorder/call_rec。
 */
class XiaomiProvider : NativeCallRecordingProvider() {
    override val id = "XIAOMI"
    override val folderHint = "小米：文件管理 → 存储/MIUI/sound_recorder/call_rec"
    override fun namePatterns(): List<Regex> =
        listOf(Regex(".*call.*"), Regex(".*通话.*"), Regex(".*电话.*"), Regex(".*录音.*"))
}
