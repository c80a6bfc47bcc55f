package vip.yandao.shuziguajia.service.callcapture

/**
 * Only PSTN gets the native-record strategy and call-recording fusion.
 */
enum class CallType {
    /** Public-network (SIM/PSTN) call. */
    PSTN,
    /** WeChat voice call. */
    WECHAT_VOICE,
    /** WeChat video call. */
    WECHAT_VIDEO,
    /** Other VoIP/third-party call app. */
    OTHER_VOIP,
}
