package vip.yandao.shuziguajia.ui.player

/**
 * Ok-check state.
 */
internal class CheckOk(label: String) : CheckState(label)
