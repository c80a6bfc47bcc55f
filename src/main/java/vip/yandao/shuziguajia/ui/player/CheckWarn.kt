package vip.yandao.shuziguajia.ui.player

/**
 * Warn-check state; private, so usable only inside this file.
 */
private class CheckWarn(label: String) : CheckState(label)
