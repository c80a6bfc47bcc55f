/*
 * Draws the app's home screen as one vertically scrolling column: a greeting, a search entry, a
 * carousel, a continue-watching strip, recent documents, phone media counts, PC status and a row
 * of shortcut tiles. Account, watch history and pairing come from the app's settings flows, and
 * each is collected as Compose state with a placeholder first value. Two effects fill local state
 * holders. One polls the paired PC's health every ten seconds. The other loads recent documents
 * and media counts once media permission is granted. The layout reads those holders, so each
 * section shows a loading text until its data arrives. Navigation goes either through route
 * strings on the NavHostController or through tab indices passed to onTab.
 */
package vip.yandao.shuziguajia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.PcHealth
import vip.yandao.shuziguajia.local.LocalMedia
import vip.yandao.shuziguajia.store.AccountState
import vip.yandao.shuziguajia.store.PairingState
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.components.rememberMediaPermission
import vip.yandao.shuziguajia.ui.i18n.I18n
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

@Composable
fun HomeScreen(nav: NavHostController, onTab: (Int) -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as DataOsApp
    val i18n = LocalI18n.current
    // Until the first emission, the all-null AccountState makes the screen render as a guest.
    val account by app.settings.account.collectAsState(initial = AccountState(null, null, null, null))
    val watchHistory by app.settings.watchHistory.collectAsState(initial = emptyList())
    // The placeholder pairing is treated as unpaired, so health polling only starts once the real
    // pairing value arrives.
    val pairing by app.settings.pairing.collectAsState(initial = PairingState("", null, null, null))
    // The helper returns a pair: whether media access is granted, and a callback that asks for it.
    val mediaPerm = rememberMediaPermission()
    val granted = mediaPerm.first
    val requestPerm = mediaPerm.second

    // In this holder, null means the document query has not finished. An empty list means it
    // finished with no results, and the recent-files section tells these two cases apart.
    val recentFlow = remember { mutableStateOf<List<LocalMedia.LocalItem>?>(null) }
    val libraryFlow = remember { mutableStateOf<Triple<Int, Int, Int>?>(null) } // video / image / doc
    val healthFlow = remember { mutableStateOf<PcHealth?>(null) }
    // Set by the polling loop below. It stays true after a failed call until a later call
    // succeeds, and the previous health value is kept rather than cleared.
    val healthFailed = remember { mutableStateOf(false) }

    // Poll health every 10s while paired, so the PC-status card stays live.
    LaunchedEffect(pairing.isPaired) {
        // The effect restarts whenever isPaired changes. Leaving composition or unpairing cancels
        // the loop at its next suspension point.
        while (pairing.isPaired) {
            try {
                // Null URL or token values are passed as empty strings, so the health call itself
                // decides how to handle an incomplete pairing.
                healthFlow.value = app.api.health(pairing.pcUrl.orEmpty(), pairing.deviceToken.orEmpty())
                healthFailed.value = false
            } catch (e: Exception) { healthFailed.value = true }
            // The delay comes after every attempt, whether it succeeded or failed, so a failing PC
            // is retried at the same ten-second pace.
            delay(10_000L)
        }
    }

    // Keyed on the permission, so the queries run again when access is granted after a request. If
    // access is later lost, the values already loaded remain in state.
    LaunchedEffect(granted) {
        if (granted) {
            // Six documents are fetched, but the list below shows at most five.
            recentFlow.value = LocalMedia.queryDocs(ctx, 6)
            // The order is videos, images, then documents. The My Phone line reads them back as
            // first, second and third.
            libraryFlow.value = Triple(
                LocalMedia.countVideos(ctx),
                LocalMedia.countImages(ctx),
                LocalMedia.countDocs(ctx)
            )
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
           verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Greeting row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(44.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center) {
                // The avatar shows the first character of the nickname, or of the account name
                // when there is no nickname, or "?" when both are null.
                Text(
                    (account.nickname ?: account.account ?: "?").take(1),
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Top) {
                // A logged-in user whose chosen name is blank, for example a null nickname and an
                // empty account, gets the generic logged-in text instead of an empty label. Guests
                // get the guest-mode text.
                val tag = if (account.isLoggedIn) {
                    val n = account.nickname ?: account.account.orEmpty()
                    if (n.isBlank()) i18n.t("logged_in_as") else n
                } else i18n.t("guest_mode")
                Text(
                    tag,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    i18n.t("offline_ok"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        // Search entry card — tap anywhere opens search.
        Card(modifier = Modifier.fillMaxWidth().clickable { nav.navigate("search") },
                shape = MaterialTheme.shapes.extraLarge) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                Icon(Icons.Filled.Search, contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    i18n.t("search_hint"),
                    Modifier.padding(start = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        FeatureCarousel(nav, onTab)

        // Continue-watching strip — only renders if there's watch history.
        if (watchHistory.isNotEmpty()) {
            Text(
                i18n.t("continue_watching"),
                style = MaterialTheme.typography.titleMedium
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by each history entry's key. LazyRow requires these keys to be
                // unique within the list.
                items(watchHistory.size, key = { watchHistory[it].key }) { i ->
                    WatchHistoryItem(watchHistory, nav, i)
                }
            }
        }

        // Recent files — first 5 docs from the local media query.
        Text(
            i18n.t("recent_files"),
            style = MaterialTheme.typography.titleMedium
        )
        // The branch order matters. Missing permission wins over everything else, and a null list
        // is checked before the empty test, so the empty message appears only after a finished
        // query returns nothing.
        when {
            !granted -> RecentPermissionRow(requestPerm)
            recentFlow.value == null -> Text(
                i18n.t("loading"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            recentFlow.value.isNullOrEmpty() -> Text(
                i18n.t("no_recent"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            else -> {
                // The double-bang is safe here because the earlier branches have already excluded
                // a null value.
                recentFlow.value!!.take(5).forEach { item ->
                    Card(modifier = Modifier.fillMaxWidth().clickable {
                        // Tapping a card passes the item to the system opener instead of handling
                        // it in this app.
                        LocalMedia.openWithSystem(ctx, item)
                    }) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Description, contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary)
                            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                                Text(
                                    item.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // Any formatted part that comes back empty is dropped before
                                // joining. If the date formats to nothing, only the size shows,
                                // with no dangling separator.
                                val meta = listOfNotNull(
                                    Format.bytes(item.size).takeIf { it.isNotEmpty() },
                                    Format.date(item.dateModified).takeIf { it.isNotEmpty() }
                                ).joinToString(" · ")
                                Text(meta, style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }

        // My Phone strip + quick buttons, backed by local media counts.
        Text(
            i18n.t("my_phone"),
            style = MaterialTheme.typography.titleMedium
        )
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val s = libraryFlow.value
                Text(
                    when {
                        // With counts of 3, 40 and 2 this reads "3 <videos> · 40 <photos> · 2
                        // <docs>", using the translated words.
                        s != null -> "${s.first} ${i18n.t("videos")} · ${s.second} ${i18n.t("photos")} · ${s.third} ${i18n.t("docs")}"
                        else -> i18n.t("loading")
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Indices 1, 2 and 3 select the media, files and storage tabs through the
                    // caller's onTab handler. The settings tile below uses index 4.
                    OutlinedButton(onClick = { onTab(1) }, modifier = Modifier.weight(1f)) {
                        mediaTabLabel(i18n)
                    }
                    OutlinedButton(onClick = { onTab(2) }, modifier = Modifier.weight(1f)) {
                        filesTabLabel(i18n)
                    }
                    OutlinedButton(onClick = { onTab(3) }, modifier = Modifier.weight(1f)) {
                        storageTabLabel(i18n)
                    }
                }
            }
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            // The latest health value and the failure flag from the polling loop are passed
            // together, so the card can show a stale reading alongside an error state.
            PcStatusContent(nav, pairing, healthFailed.value, i18n, healthFlow.value)
        }

        // Quick actions row.
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            HomeTile(i18n.t("qr_tile_label_short"), Icons.Filled.Mic, Modifier.weight(1f)) { nav.navigate("quickrecord") }
            HomeTile(i18n.t("backup"), Icons.Filled.Save, Modifier.weight(1f)) { nav.navigate("backup") }
            HomeTile(i18n.t("send_to_pc"), Icons.Filled.PhotoLibrary, Modifier.weight(1f)) { nav.navigate("send") }
            // The route carries autostart=0 as a query argument, so the capture screen's own
            // argument parsing decides what that means.
            HomeTile(i18n.t("cap_title"), Icons.Filled.Videocam, Modifier.weight(1f)) { nav.navigate("capture?autostart=0") }
            // Unlike the other tiles, this one switches tabs instead of pushing a route.
            HomeTile(i18n.t("tab_settings"), Icons.Filled.TaskAlt, Modifier.weight(1f)) { onTab(4) }
        }
    }
}

/**
 * Shown in place of the recent-files list while media access is missing. The button calls the
 * permission request from rememberMediaPermission, and a grant then sets off the loading effect
 * above.
 */
@Composable
private fun RecentPermissionRow(onRequest: () -> Unit) {
    val i18n = LocalI18n.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                i18n.t("permission_needed"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = onRequest) { GrantPermissionLabel(i18n) }
        }
    }
}

/**
 * The click handler is attached to the caller's modifier, so the weight the caller passes in and
 * the clickable area apply to the same card.
 */
@Composable
private fun HomeTile(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(modifier = modifier.clickable { onClick() }) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * Declared as RowScope extensions so these labels can only be called inside a Row-scoped slot,
 * such as the content of the OutlinedButton above.
 */
@Composable
private fun RowScope.mediaTabLabel(i18n: I18n) = Text(i18n.t("tab_media"))

@Composable
private fun RowScope.filesTabLabel(i18n: I18n) = Text(i18n.t("tab_files"))

@Composable
private fun RowScope.storageTabLabel(i18n: I18n) = Text(i18n.t("tab_storage"))
