package vip.yandao.shuziguajia.store

/**
 * 观看历史记录。
 */
data class WatchHistoryEntry(
    val key: String,
    val title: String,
    /** 播放时使用的 URI */
    val uri: String,
    val kind: String,
    val positionMs: Long,
    val durationMs: Long,
    val savedAt: Long,
)
