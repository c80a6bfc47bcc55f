/*
 * Shows ForgotPasswordScreen for its route and passes along the nav controller and app object it
 * holds.
 */
package vip.yandao.shuziguajia

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.auth.ForgotPasswordScreen

/**
 * Built once with the shared controller and app, then called per entry.
 */
class ForgotPasswordDestination(private val nav: NavHostController, private val app: DataOsApp) {
    /**
     * Ignores the entry's arguments.
     */
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) = ForgotPasswordScreen(nav, app)
}
