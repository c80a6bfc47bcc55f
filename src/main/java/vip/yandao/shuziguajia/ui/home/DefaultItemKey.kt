/*
 * Key function that ignores its argument and always returns null.
 */
package vip.yandao.shuziguajia.ui.home

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
