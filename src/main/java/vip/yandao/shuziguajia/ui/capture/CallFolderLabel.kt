/*
 * Row label that joins the text for the call-folder key and the set or unset key with a middle
 * dot, driven by a shared Boolean state.
 */
package vip.yandao.shuziguajia.ui.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vip.yandao.shuziguajia.ui.i18n.I18n

// 通话文件夹 · 已设置/未设置
class CallFolderLabel(
    private val t: I18n,
    private val callFolder: State<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading callFolder.value here makes Compose recompose on change; true picks the set key.
        Text(
            t.t(
                "cap_callc_call_folder",
            ) + " · " + t.t(if (callFolder.value) "cap_callc_folder_set" else "cap_callc_folder_unset"),
        )
    }
}
