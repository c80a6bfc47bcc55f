/*
 * Four confidence levels, declared from HIGH down to UNVERIFIED.
 */
package vip.yandao.shuziguajia.service.callcapture

enum class Confidence { HIGH, MEDIUM, LOW, UNVERIFIED }
