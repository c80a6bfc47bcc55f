/*
 * Shows WelcomeScreen for its route and passes only the held nav controller.
 */
package vip.yandao.shuziguajia

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.welcome.WelcomeScreen

/**
 * Needs no app object.
 */
class WelcomeDestination(private val nav: NavHostController) {
    /**
     * The entry's arguments go unread.
     */
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) = WelcomeScreen(nav)
}
