/*
 * Replaces the default name patterns for OPPO, OnePlus and realme devices. It drops the
 * traditional-character entries and adds 录音, so any lowercased name containing call, 通话, 电话 or 录音
 * matches.
 */
package vip.yandao.shuziguajia.service.callcapture

import kotlin.text.Regex

/**
 * OPPO / 一加 / Realme 通话录音。
 */
class OppoProvider : NativeCallRecordingProvider() {
    override val id: String = "OPPO"
    override val folderHint: String = "OPPO/一加/realme：内部存储/music/recordings/call recordings"

    override fun namePatterns(): List<Regex> = listOf(
        Regex(".*call.*"),
        Regex(".*通话.*"),
        Regex(".*电话.*"),
        Regex(".*录音.*"),
    )
}
