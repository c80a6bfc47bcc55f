/*
 * Adapts an item-based content-type function to lookup by index into a fixed list.
 */
package vip.yandao.shuziguajia.ui.player

/** 按下标取出条目，再交给 contentType 求出该条目的内容类型 */
@Suppress("FunctionName")
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
