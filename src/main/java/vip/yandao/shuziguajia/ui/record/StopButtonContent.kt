/*
 * Fills a button row with a Stop icon, then the qr_stop string from i18n.t.
 */
package vip.yandao.shuziguajia.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.yandao.shuziguajia.ui.i18n.I18n

internal class StopButtonContent(private val i18n: I18n) {
    @Composable
    operator fun invoke(scope: RowScope): Unit = with(scope) {
        Icon(
            imageVector = Icons.Filled.Stop,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // The two leading spaces separate the label from the 18 dp icon.
        Text("  ${i18n.t("qr_stop")}")
    }
}
