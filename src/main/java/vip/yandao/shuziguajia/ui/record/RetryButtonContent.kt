/*
 * Fills a button row with one Text showing the string i18n.t returns for the key qr_retry; nothing
 * else is drawn.
 */
package vip.yandao.shuziguajia.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import vip.yandao.shuziguajia.ui.i18n.I18n

internal class RetryButtonContent(private val i18n: I18n) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = with(scope) {
        Text(i18n.t("qr_retry"))
    }
}
