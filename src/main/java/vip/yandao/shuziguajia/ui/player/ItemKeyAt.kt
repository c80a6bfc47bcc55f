/*
 * Returns the key function's result for the list item at an index.
 */
package vip.yandao.shuziguajia.ui.player

class ItemKeyAt<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
