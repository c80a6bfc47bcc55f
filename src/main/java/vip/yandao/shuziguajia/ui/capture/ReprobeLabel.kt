/*
 * Fixed Row label with a single Text built from the reprobe key through t.t.
 */
package vip.yandao.shuziguajia.ui.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import vip.yandao.shuziguajia.ui.i18n.I18n

// 重新探测
class ReprobeLabel(private val t: I18n) {
    /**
     * As an operator invoke on RowScope, callers write label() inside Row content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(t.t("cap_callc_reprobe"))
    }
}
