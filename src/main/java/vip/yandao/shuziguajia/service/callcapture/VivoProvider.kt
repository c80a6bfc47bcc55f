/*
 * Gives vivo and iQOO devices a provider id, a folder hint and four filename patterns, the same
 * list XiaomiProvider uses.
 */
package vip.yandao.shuziguajia.service.callcapture

/**
 * vivo / iQOO：内部存储 → Recordings → Record → Call。
 */
class VivoProvider : NativeCallRecordingProvider() {
    override val id = "VIVO"
    override val folderHint = "vivo/iQOO：内部存储/Recordings/Record/Call"
    override fun namePatterns(): List<Regex> =
        listOf(Regex(".*call.*"), Regex(".*通话.*"), Regex(".*电话.*"), Regex(".*录音.*"))
}
