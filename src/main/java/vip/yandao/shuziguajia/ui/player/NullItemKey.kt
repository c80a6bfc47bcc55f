/*
 * A key function that ignores its item and always returns null.
 */
package vip.yandao.shuziguajia.ui.player

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
