package vip.yandao.shuziguajia.store

/** 播放进度记录。 */
data class PlaybackProgress(
    val positionMs: Long,
    val durationMs: Long,
    val savedAt: Long,
)
