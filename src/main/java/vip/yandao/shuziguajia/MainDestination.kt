/*
 * Shows MainScaffold for its route and passes along the held nav controller and app object.
 */
package vip.yandao.shuziguajia

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.main.MainScaffold

/**
 * Holds the dependencies that MainScaffold needs on each composition.
 */
class MainDestination(private val nav: NavHostController, private val app: DataOsApp) {
    /**
     * Reads nothing from the entry.
     */
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) = MainScaffold(nav, app)
}
