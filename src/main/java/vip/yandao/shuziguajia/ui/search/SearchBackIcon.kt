/*
 * Shows the auto-mirrored back arrow in the search package; with no content description, it is
 * treated as decorative.
 */
package vip.yandao.shuziguajia.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun SearchBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
