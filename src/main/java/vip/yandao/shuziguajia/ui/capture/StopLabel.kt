/*
 * Row label that places a filled Stop icon before Text for the stop key, in that order.
 */
package vip.yandao.shuziguajia.ui.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.yandao.shuziguajia.ui.i18n.I18n

// "停止"（带 Stop 图标）
class StopLabel(private val t: I18n) {
    @Composable
    operator fun RowScope.invoke() {
        // The content description is null, so the text beside it carries the meaning.
        Icon(Icons.Filled.Stop, contentDescription = null)
        // A 6dp start padding keeps the text from touching the icon.
        Text(t.t("cap_stop"), modifier = Modifier.padding(start = 6.dp))
    }
}
