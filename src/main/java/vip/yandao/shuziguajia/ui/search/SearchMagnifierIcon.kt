/*
 * Shows the filled magnifier icon; the null content description marks it as decorative, with no
 * spoken label.
 */
package vip.yandao.shuziguajia.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun SearchMagnifierIcon() {
    Icon(Icons.Filled.Search, contentDescription = null)
}
