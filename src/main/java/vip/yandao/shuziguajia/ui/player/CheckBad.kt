package vip.yandao.shuziguajia.ui.player

/**
 * Bad-check state; private, so usable only inside this file.
 */
private class CheckBad(label: String) : CheckState(label)
