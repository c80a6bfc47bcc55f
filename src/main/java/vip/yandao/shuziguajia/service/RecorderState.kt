package vip.yandao.shuziguajia.service

/** The screen recorder's state, published by [ScreenRecorderService.state]. */
sealed class RecorderState {
    data object Idle : RecorderState()
    data class Active(val audioMode: CaptureAudioMode, val startedAtMs: Long) : RecorderState()
    data object Saving : RecorderState()
    data class Saved(val evidenceId: String, val sha256: String, val durationMs: Long) : RecorderState()
    /** [messageKey] is an i18n key (cap_err_*); [detail] what the system said, if anything. */
    data class Error(val messageKey: String, val detail: String? = null) : RecorderState()
}
