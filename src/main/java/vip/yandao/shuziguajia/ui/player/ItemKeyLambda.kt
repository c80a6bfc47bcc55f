/*
 * Adapts an item-based key function to lookup by index into a fixed list.
 */
package vip.yandao.shuziguajia.ui.player

/** 按下标取出条目，再交给 key 求出该条目的键 */
@Suppress("FunctionName")
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
