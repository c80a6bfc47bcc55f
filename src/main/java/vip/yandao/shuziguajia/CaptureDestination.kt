/*
 * Turns a back-stack entry into CaptureScreen, giving it the held nav controller and an autostart
 * flag.
 */
package vip.yandao.shuziguajia

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.capture.CaptureScreen

class CaptureDestination(private val nav: NavHostController) {
    /**
     * The flag is true only when the autostart argument is exactly "1"; if it is missing or
     * anything else, the flag is false.
     */
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) =
        CaptureScreen(nav, e.arguments?.getString("autostart") == "1")
}
