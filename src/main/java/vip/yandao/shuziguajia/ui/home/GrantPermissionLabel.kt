package vip.yandao.shuziguajia.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import vip.yandao.shuziguajia.ui.i18n.I18n

/** Label of the grant-permission TextButton in [RecentPermissionRow]; the receiver is the
 *  TextButton's row scope. */
@Composable
fun RowScope.GrantPermissionLabel(i18n: I18n) {
    // The label text comes from the grant_permission key; the RowScope receiver is not used
    // here.
    Text(i18n.t("grant_permission"))
}
