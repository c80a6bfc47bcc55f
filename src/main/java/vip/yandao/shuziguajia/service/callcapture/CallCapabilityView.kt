package vip.yandao.shuziguajia.service.callcapture

/**
 * 通话录音能力页 UI 数据:五项能力各一档。
 */
data class CallCapabilityView(
    val screenRecording: CapabilityLevel,
    val selfVoice: CapabilityLevel,
    val remoteVoice: CapabilityLevel,
    val systemCallInternalRecord: CapabilityLevel,
    val nativeFusion: CapabilityLevel,
)
