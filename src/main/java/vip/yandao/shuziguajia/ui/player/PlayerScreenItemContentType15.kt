/*
 * Turns a list index into the content type of the item at that index.
 */
package vip.yandao.shuziguajia.ui.player

class PlayerScreenItemContentType15(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
