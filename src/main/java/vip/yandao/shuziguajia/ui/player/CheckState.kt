/*
 * Sealed base that holds a display label for each check result.
 */
package vip.yandao.shuziguajia.ui.player

internal sealed class CheckState(val label: String)
