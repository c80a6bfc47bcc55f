package vip.yandao.shuziguajia.ui.player

/**
 * Warn-check state.
 */
internal class CheckWarn(label: String) : CheckState(label)
