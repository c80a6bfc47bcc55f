package vip.yandao.shuziguajia.ui.player

/**
 * Bad-check state.
 */
internal class CheckBad(label: String) : CheckState(label)
