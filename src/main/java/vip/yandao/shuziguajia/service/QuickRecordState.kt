package vip.yandao.shuziguajia.service

/** The quick recorder's state, published by [QuickRecordService.state]. */
sealed class QuickRecordState {
    data object Idle : QuickRecordState()
    data class Recording(val startedAtMs: Long) : QuickRecordState()
    data object Saving : QuickRecordState()
    data class Saved(val sha256: String, val durationMs: Long, val size: Long, val evidenceId: String) : QuickRecordState()
    /** [message] is shown as it is, in the app's language. */
    data class Error(val message: String) : QuickRecordState()
}
