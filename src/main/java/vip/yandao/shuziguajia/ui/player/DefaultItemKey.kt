/*
 * Supplies a content-type function that returns null for every item.
 */
package vip.yandao.shuziguajia.ui.player

/** 默认的 contentType：对任何条目都返回 null */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
