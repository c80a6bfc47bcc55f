package vip.yandao.shuziguajia.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.ui.files.FilesScreen
import vip.yandao.shuziguajia.ui.home.HomeScreen
import vip.yandao.shuziguajia.ui.media.MediaScreen
import vip.yandao.shuziguajia.ui.settings.SettingsScreen
import vip.yandao.shuziguajia.ui.storage.StorageScreen
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

private val TABS = listOf(
    "tab_home" to Icons.Filled.Home,
    "tab_media" to Icons.Filled.PlayCircle,
    "tab_files" to Icons.Filled.Folder,
    "tab_storage" to Icons.Filled.Storage,
    "tab_settings" to Icons.Filled.Settings,
)

/** The main screen: five tabs, 0 home, 1 media, 2 files, 3 storage, 4 settings. */
@Composable
fun MainScaffold(nav: NavHostController, app: DataOsApp) {
    val i18n = LocalI18n.current
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val onTab: (Int) -> Unit = { tab = it }
    Scaffold(bottomBar = {
        NavigationBar {
            TABS.forEachIndexed { i, (key, icon) ->
                NavigationBarItem(
                    selected = tab == i, onClick = { onTab(i) },
                    icon = { Icon(icon, contentDescription = null) }, label = { Text(i18n.t(key)) },
                )
            }
        }
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                0 -> HomeScreen(nav, onTab)
                1 -> MediaScreen(nav)
                2 -> FilesScreen(nav)
                3 -> StorageScreen(nav, onTab)
                4 -> SettingsScreen(nav, hideBack = true)
                else -> Unit
            }
        }
    }
}
