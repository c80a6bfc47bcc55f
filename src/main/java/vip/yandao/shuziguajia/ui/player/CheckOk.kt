package vip.yandao.shuziguajia.ui.player

/**
 * Ok-check state; private, so usable only inside this file.
 */
private class CheckOk(label: String) : CheckState(label)
