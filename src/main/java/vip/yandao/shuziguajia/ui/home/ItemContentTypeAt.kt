package vip.yandao.shuziguajia.ui.home

/** Position-indexed `contentType`: applies the content type function to the item at the index. */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be valid in items; the returned type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
