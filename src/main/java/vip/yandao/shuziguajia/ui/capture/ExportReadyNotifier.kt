/*
 * Forwards a finished export's Uri to the caller's callback unchanged.
 */
package vip.yandao.shuziguajia.ui.capture

import android.net.Uri

/**
 * 导出完成时把结果 [Uri] 交给 onReady。
 */
internal class ExportReadyNotifier(
    private val onReady: (Uri) -> Unit,
    private val uri: Uri,
) {
    operator fun invoke() = onReady(uri)
}
