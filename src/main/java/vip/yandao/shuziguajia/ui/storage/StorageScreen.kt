/*
 * Renders the storage screen as a scrolling column: a header, a tappable card summarising local
 * media counts, an unpair card and three inert placeholder sources. Video, image and document
 * counts are read through LocalMedia only after media permission is granted, and are kept in
 * composition state. Unpairing takes two steps: UnpairTile's callback only raises a confirmation
 * flag, and only the dialog's confirm button launches unpairDevice. Pairing data comes from the
 * app settings flow.
 */
package vip.yandao.shuziguajia.ui.storage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.local.LocalMedia
import vip.yandao.shuziguajia.store.PairingState
import vip.yandao.shuziguajia.ui.components.rememberMediaPermission
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

@Composable
fun StorageScreen(nav: NavHostController, onTab: (Int) -> Unit) {
    val context = LocalContext.current
    // The cast requires the application object to be DataOsApp; any other Application class throws
    // ClassCastException here.
    val app = context.applicationContext as DataOsApp
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // The empty PairingState is what UnpairTile receives until the settings flow emits its first
    // value.
    val pairing by app.settings.pairing.collectAsState(initial = PairingState("", null, null, null))
    val (granted, requestPermission) = rememberMediaPermission()
    // Holds videos, images and docs in that order. It stays null until permission is granted and
    // all three counts have finished.
    var counts by remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }
    var confirmUnpair by remember { mutableStateOf(false) }
    // Count local media once the permission has been granted
    LaunchedEffect(granted) {
        // Keyed on granted, so the counts are redone each time permission turns true. Nothing
        // resets them when it turns false.
        if (granted) {
            val v = LocalMedia.countVideos(context)
            val p = LocalMedia.countImages(context)
            val d = LocalMedia.countDocs(context)
            // Assigned once after all three queries, so the tile sees either null or a complete
            // triple, never a partial one.
            counts = Triple(v, p, d)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(i18n.t("my_storage"), style = MaterialTheme.typography.headlineSmall)
        Text(i18n.t("storage_sub"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Tapping anywhere on the card switches to tab index 2 through onTab; it does not navigate
        // with nav.
        Card(modifier = Modifier.fillMaxWidth().clickable { onTab(2) }) {
            ConnectedDeviceTile(i18n, counts)
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            // The lambda only opens the dialog below, so tapping the tile never unpairs directly.
            UnpairTile(nav, i18n, pairing) { confirmUnpair = true }
        }
        PendingSource(i18n.t("connect_nas"), Icons.Filled.Dns, i18n.t("coming_soon"))
        PendingSource(i18n.t("connect_webdav"), Icons.Filled.Lan, i18n.t("coming_soon"))
        PendingSource(i18n.t("connect_netdisk"), Icons.Filled.CloudQueue, i18n.t("coming_soon"))
    }
    if (confirmUnpair) {
        // Confirm clears the flag first, so the dialog closes at once. It then runs unpairDevice
        // in the screen's remembered scope, which is cancelled if this screen leaves composition.
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { Text(i18n.t("unpair")) },
            text = { Text(i18n.t("unpair_desc")) },
            confirmButton = {
                TextButton(onClick = { confirmUnpair = false; scope.launch { unpairDevice(app) } }) { Text(i18n.t("confirm")) }
            },
            dismissButton = { TextButton(onClick = { confirmUnpair = false }) { Text(i18n.t("cancel")) } },
        )
    }
}

@Composable
private fun PendingSource(title: String, icon: ImageVector, status: String) {
    // The card has no click handler, so these rows are display only.
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // weight(1f) takes the remaining width, which pushes the status text to the row's end.
            Column(Modifier.padding(start = 12.dp).weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium) }
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
