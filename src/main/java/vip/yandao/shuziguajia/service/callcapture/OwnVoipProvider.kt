package vip.yandao.shuziguajia.service.callcapture

/**
 * 自有 VoIP 接口层。
 *
 * 现在只有设计保留（[ReservedOwnVoipProvider]），**不实现任何真实通话**。
 */
interface OwnVoipProvider {
    /** 当前成熟度。 */
    val status: OwnVoipStatus
    /** 未实现——显式抛出而非返回假数据。 */
    fun startCall(peerId: String): Nothing =
        throw UnsupportedOperationException("自有 VoIP 为专业版预留（DATAOS_SECURE_CALL_DESIGN.md），本轮未实现")
}
