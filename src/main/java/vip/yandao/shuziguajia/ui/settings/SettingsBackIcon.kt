/*
 * Holds a composable lambda that draws the auto-mirrored back arrow icon, with no content
 * description for accessibility.
 */
package vip.yandao.shuziguajia.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val SettingsBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}
