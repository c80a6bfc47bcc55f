/*
 * Shows SettingsScreen for its route and passes the held nav controller.
 */
package vip.yandao.shuziguajia

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.settings.SettingsScreen

class SettingsDestination(private val nav: NavHostController) {
    /**
     * Always passes a fixed false as the second argument, whatever the entry holds.
     */
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) = SettingsScreen(nav, false)
}
