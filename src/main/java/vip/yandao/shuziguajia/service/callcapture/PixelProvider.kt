/*
 * Gives Pixel devices a provider id, a hint for exporting recordings to a selectable folder, and
 * two filename patterns.
 */
package vip.yandao.shuziguajia.service.callcapture

/** Pixel（Google Phone）：录音保存在其**私有数据目录**，文件管理器不可见。 */
class PixelProvider : NativeCallRecordingProvider() {
    override val id = "PIXEL"
    override val folderHint = "Google Phone 的通话录音保存在其私有目录（文件管理器不可见）。请在 Google Phone 的「最近通话→录音」里手动分享/导出到可选择的文件夹，再授权该文件夹"
    override fun namePatterns(): List<Regex> = listOf(Regex(".*call.*"), Regex(".*通话.*"))
}
