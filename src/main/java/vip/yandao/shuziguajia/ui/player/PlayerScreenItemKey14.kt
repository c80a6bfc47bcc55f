/*
 * Turns a list index into a key by applying key to its item.
 */
package vip.yandao.shuziguajia.ui.player

class PlayerScreenItemKey14(private val key: (Any?) -> Any, private val items: List<Any?>) :
        (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
