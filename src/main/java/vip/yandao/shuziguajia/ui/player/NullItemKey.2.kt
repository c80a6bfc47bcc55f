package vip.yandao.shuziguajia.ui.player

private object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Yields null for every input, whatever its type.
     */
    override fun invoke(it: Any?) = null
}
