package vip.yandao.shuziguajia.service.callcapture

import android.net.Uri

/**
 * 候选原生通话录音文件。
 *
 * 来源两种：
 * - [source] == "SAF"：用户授权过的文件夹，URI 为 `DocumentsContract` content URI。
 * - [source] == "MEDIASTORE"：MediaStore 通用扫描命中关键词；可能含误报（依赖文件名启发式）。
 */
data class NativeRecordingCandidate(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val mime: String,
    val dateAddedMs: Long,
    val lastModifiedMs: Long,
    /** 实际音频时长（毫秒）。0 表示元数据拿不到。 */
    val durationMs: Long,
    val source: String,
)
