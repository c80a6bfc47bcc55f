package vip.yandao.shuziguajia.service.callcapture

/**
 * 通话录音的采集策略。
 */
enum class CaptureStrategy {
    /** 标准媒体录音。 */
    STRATEGY_STANDARD_MEDIA,

    /** OEM 原生通话录音。 */
    STRATEGY_OEM_NATIVE_CALL_RECORD,

    /** OEM 录屏附带的录音。 */
    STRATEGY_OEM_SCREEN_RECORDER,

    /** 扬声器外放 + 麦克风采集。 */
    STRATEGY_ACOUSTIC_SPEAKER_MIC,

    /** 外接伴侣设备。 */
    STRATEGY_EXTERNAL_COMPANION,

    /** 自有 VoIP */
    STRATEGY_OWN_VOIP,

    /** 特权 OEM 通道。 */
    STRATEGY_PRIVILEGED_OEM,
}
