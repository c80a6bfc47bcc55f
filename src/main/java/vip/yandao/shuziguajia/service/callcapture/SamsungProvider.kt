/*
 * Gives Samsung devices a provider id, a folder hint and four filename patterns, covering
 * simplified and traditional Chinese call-record names.
 */
package vip.yandao.shuziguajia.service.callcapture

/**
 * 三星：录音位于内部存储的 Recordings/Call 目录，
 * 文件名常为 `Call+号码_日期.m4a`。
 */
class SamsungProvider : NativeCallRecordingProvider() {
    override val id = "SAMSUNG"
    override val folderHint = "三星：内部存储/Recordings/Call（文件名通常为 Call+号码_日期.m4a）"
    override fun namePatterns(): List<Regex> =
        listOf(Regex(".*call.*"), Regex(".*通話記[錄録].*"), Regex(".*通话记录.*"), Regex(".*通话.*"))
}
