/*
 * Acts as the fallback when no brand rule matches. It extends the default patterns with 录音 in both
 * simplified and traditional forms.
 */
package vip.yandao.shuziguajia.service.callcapture

import kotlin.text.Regex

/** 未识别厂商兜底。 */
class OtherProvider : NativeCallRecordingProvider() {
    override val id: String = "OTHER"
    override val folderHint: String = "请在系统文件管理器中找到通话录音所在文件夹并授权"

    override fun namePatterns(): List<Regex> = listOf(
        Regex(".*call.*"),
        Regex(".*通话.*"),
        Regex(".*通話.*"),
        Regex(".*电话.*"),
        Regex(".*電話.*"),
        Regex(".*录音.*"),
        Regex(".*錄音.*"),
    )
}
