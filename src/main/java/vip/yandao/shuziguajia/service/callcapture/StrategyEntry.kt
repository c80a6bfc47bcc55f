/*
 * Pairs a capture strategy with its status and a reason text.
 */
package vip.yandao.shuziguajia.service.callcapture

data class StrategyEntry(val strategy: CaptureStrategy, val status: StrategyStatus, val reason: String)
