/*
 * Content-type function that returns null for any item it is given.
 */
package vip.yandao.shuziguajia.ui.player

object PlayerScreenItemNullType13 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
