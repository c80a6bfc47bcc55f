package vip.yandao.shuziguajia.service

/** What a screen evidence recording hears; stored in the settings by name. SYSTEM and BOTH need API 29. */
enum class CaptureAudioMode { MIC, SYSTEM, BOTH, MUTE }
