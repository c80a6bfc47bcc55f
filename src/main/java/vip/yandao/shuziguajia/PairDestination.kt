/*
 * Shows PairScreen for its route and passes only the held nav controller.
 */
package vip.yandao.shuziguajia

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.pair.PairScreen

/**
 * Needs no app object, unlike the auth destinations.
 */
class PairDestination(private val nav: NavHostController) {
    /**
     * The entry's arguments go unread.
     */
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) = PairScreen(nav)
}
