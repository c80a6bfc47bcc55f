package vip.yandao.shuziguajia.service.callcapture

enum class StrategyStatus {
    RECOMMENDED,            // 推荐
    NEEDS_USER_SETUP,       // 需用户设置
    NEEDS_DEVICE_TEST,      // 未经真机验证
    PRIVILEGED_RESERVED,    // 特权路径，消费者版 disabled
    /**
     * Differs from PRIVILEGED_RESERVED, which is disabled by build rather than by device.
     */
    NOT_APPLICABLE,         // 不适用
}
