/*
 * Wraps the localized app content in the app theme, so the theme encloses the language provider.
 */
package vip.yandao.shuziguajia

import androidx.compose.runtime.Composable
import vip.yandao.shuziguajia.ui.theme.DataOSTheme

@Composable
internal fun ThemedAppContent(app: DataOsApp, activity: MainActivity, loggedIn: Boolean) {
    DataOSTheme { LocalizedAppContent(app, activity, loggedIn) }
}
