package vip.yandao.shuziguajia.service.callcapture

/**
 * 自有 VoIP 能力成熟度：只分类，不打分。
 */
enum class OwnVoipStatus {
    /**
     * Declared in rising maturity; reordering changes each constant's ordinal.
     */
    DESIGN_RESERVED,         // 仅设计
    IMPLEMENTED,             // 编码完成
    BUILD_VERIFIED,          // 编译通过
    DEVICE_VERIFIED,         // 真机验收
    PRODUCTION_VERIFIED      // 生产灰度
}
