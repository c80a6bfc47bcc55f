/*
 * Huawei variant of the recording provider, supplying its own id, folder hint and four filename
 * patterns.
 */
package vip.yandao.shuziguajia.service.callcapture

/**
 * 华为手机通话录音文件的扫描策略。
 */
class HuaweiProvider : NativeCallRecordingProvider() {
    override val id = "HUAWEI"
    override val folderHint = "华为：文件管理 → 内部存储/Sounds/CallRecord"

    /**
     * The patterns are the same as HonorProvider's; only the id and folder hint differ.
     */
    override fun namePatterns(): List<Regex> = listOf(
        Regex(".*call.*"),
        Regex(".*通话.*"),
        Regex(".*电话.*"),
        Regex(".*录音.*"),
    )
}
