/*
 * Hands an export failure's message to a callback, with a fixed fallback text.
 */
package vip.yandao.shuziguajia.ui.capture

/**
 * 导出失败时把异常信息交给 onError；异常无信息时使用 "export failed"。
 */
internal class ExportErrorNotifier(
    private val onError: (String) -> Unit,
    private val e: Exception,
) {
    operator fun invoke() = onError(e.message ?: "export failed")
}
