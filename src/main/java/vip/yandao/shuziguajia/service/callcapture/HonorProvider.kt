/*
 * Honor variant of the recording provider, supplying its own id, folder hint and four filename
 * patterns.
 */
package vip.yandao.shuziguajia.service.callcapture

/**
 * 荣耀手机通话录音文件的扫描策略。
 */
class HonorProvider : NativeCallRecordingProvider() {
    override val id = "HONOR"
    override val folderHint = "荣耀：文件管理 → 我的手机/Sounds/CallRecord"

    /**
     * Each pattern is case-sensitive and is wrapped in .*, so a name containing the fragment
     * anywhere matches.
     */
    override fun namePatterns(): List<Regex> = listOf(
        Regex(".*call.*"),
        Regex(".*通话.*"),
        Regex(".*电话.*"),
        Regex(".*录音.*"),
    )
}
