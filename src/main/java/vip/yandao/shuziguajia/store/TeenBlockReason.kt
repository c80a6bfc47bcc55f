/*
 * Lists the two reasons a teen block can be reported with.
 */
package vip.yandao.shuziguajia.store

enum class TeenBlockReason { CURFEW, DAILY_LIMIT }
