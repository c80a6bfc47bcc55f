/*
 * Reports design-reserved status; startCall still throws through the interface default.
 */
package vip.yandao.shuziguajia.service.callcapture

/** 预留实现——只返回 DESIGN_RESERVED；真实通话仍不支持。 */
object ReservedOwnVoipProvider : OwnVoipProvider {
    override val status = OwnVoipStatus.DESIGN_RESERVED
}
