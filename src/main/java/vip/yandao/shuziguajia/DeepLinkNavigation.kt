package vip.yandao.shuziguajia

import androidx.navigation.NavHostController

/** Navigates to the pending deep link, if any, and consumes [deepLink] so it never re-fires. */
fun MainActivity.navigateToDeepLink(nav: NavHostController) {
    // Cleared only after navigate returns, so a throwing navigate leaves the link pending.
    deepLink?.let { nav.navigate(it); deepLink = null }
}
