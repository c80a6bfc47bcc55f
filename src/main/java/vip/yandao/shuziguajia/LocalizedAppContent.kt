/*
 * Supplies an I18n object built from the stored language setting to all app content composed
 * beneath it.
 */
package vip.yandao.shuziguajia

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import vip.yandao.shuziguajia.ui.i18n.I18n
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

@Composable
internal fun LocalizedAppContent(app: DataOsApp, activity: MainActivity, loggedIn: Boolean) {
    // Until the setting first emits, "zh-CN" is used; each later change rebuilds I18n and
    // recomposes the content.
    val language by app.settings.language.collectAsState(initial = "zh-CN")
    CompositionLocalProvider(LocalI18n provides I18n(language)) {
        AppContent(activity, app, loggedIn)
    }
}
