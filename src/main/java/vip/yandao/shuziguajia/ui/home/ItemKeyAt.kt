package vip.yandao.shuziguajia.ui.home

/** Position-indexed `key`: lines the key function up with the item it identifies. */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
