/*
 * Holds a row-scoped composable lambda that draws a 14 sp arrow glyph, so a button's content slot
 * can take it directly.
 */
package vip.yandao.shuziguajia.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ForgotPasswordScreenLabels {
    // Back arrow shown inside the TextButton
    internal val backArrow: @Composable RowScope.() -> Unit = {
        Text("←", fontSize = 14.sp)
    }
}
