package vip.yandao.shuziguajia.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** 搜索框前的放大镜图标。 */
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null)
}
