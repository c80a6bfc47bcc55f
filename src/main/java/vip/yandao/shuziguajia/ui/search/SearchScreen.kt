/*
 * Shows one search screen that covers both media on the phone and a paired PC, with all state held
 * in SearchViewModel. Typed text goes to updateQuery, and the keyboard's search action calls
 * search(). The resulting state drives two sections, each with its own busy spinner. The pairing
 * flow from settings decides whether the PC section shows results or a not-paired hint. Local
 * items open in the player or the system, while PC cards pass play, download and open actions back
 * to playOnPhone or the view model. PcResultCard only draws a card and reports taps through
 * callbacks.
 */
package vip.yandao.shuziguajia.ui.search

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GetApp
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.AssetCard
import vip.yandao.shuziguajia.local.LocalMedia
import vip.yandao.shuziguajia.store.PairingState
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.Vms
import vip.yandao.shuziguajia.ui.i18n.LocalI18n
import vip.yandao.shuziguajia.ui.playerRoute

/**
 * 搜索页:同时检索**本机媒体**与 **PC 数据秤**。
 * - 本机结果:点击媒体进入播放器,其它交给系统打开
 * - PC 结果:未配对或离线时给出提示
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(nav: NavHostController) {
    val context = LocalContext.current
    // The application context must be a DataOsApp; any other type throws ClassCastException here.
    val app = context.applicationContext as DataOsApp
    val settings = app.settings
    val i18n = LocalI18n.current
    // The view model is created through the Vms factory so it gets the app instance, and it
    // survives recomposition for the current owner.
    val vm: SearchViewModel = viewModel(factory = Vms.factory(app))
    val state by vm.state.collectAsState()
    val response = state.response
    // This placeholder PairingState with an empty string and nulls is used until the settings flow
    // emits, so the first frames read pairing from it.
    val pairing by settings.pairing.collectAsState(initial = PairingState("", null, null, null))

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(i18n.t("search")) },
            navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field is bound to state.query and only forwards each edit; the only search
            // trigger shown here is the keyboard's Search action.
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::updateQuery,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(i18n.t("search_hint")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search() }),
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                shape = MaterialTheme.shapes.extraLarge,
            )

            // The hint shows only before any search has happened and while neither side is
            // loading; once searched, localBusy or busy is set, the two result sections replace
            // it.
            if (!state.searched && !state.localBusy && !state.busy) {
                Text(
                    i18n.t("search_local_only"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The results get their own vertical scroll because both sections plus all cards
                // can be taller than the screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // ---- 本机媒体结果 ----
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Filled.Smartphone, contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary)
                        Text(i18n.t("local_results"), style = MaterialTheme.typography.titleMedium)
                        // Loading is shown as a small spinner beside the section title rather than
                        // in the list body.
                        if (state.localBusy) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp))
                        }
                    }
                    when {
                        state.localBusy -> { /* 占位由标题处的转圈提示 */ }
                        // localBusy is checked first, so a stale empty list during a new search
                        // shows no "no result" text.
                        state.localResults.isEmpty() -> Text(
                            i18n.t("search_no_result"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        else -> state.localResults.forEach { m ->
                            Card(modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Only the kinds "video" and "audio" go to the in-app player;
                                    // every other kind is handed to the system. If openWithSystem
                                    // returns false, a short toast shows the "open" string.
                                    if (m.kind == "video" || m.kind == "audio") {
                                        nav.navigate(playerRoute("local", m.id, m.name, m.uri.toString()))
                                    } else {
                                        val ok = LocalMedia.openWithSystem(context, m)
                                        if (!ok) Toast.makeText(context, i18n.t("open"), Toast.LENGTH_SHORT).show()
                                    }
                                }) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    Icon(
                                        when (m.kind) {
                                            "video" -> Icons.Filled.Movie
                                            "audio" -> Icons.Filled.MusicNote
                                            else -> Icons.Filled.Folder
                                        },
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary,
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(m.name, style = MaterialTheme.typography.titleSmall,
                                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                                        // The subtitle joins the kind and the formatted size with
                                        // " · ", so kind "audio" and size text S give "audio · S";
                                        // listOfNotNull drops only null parts.
                                        Text(listOfNotNull(m.kind, Format.bytes(m.size)).joinToString(" · "),
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    Icon(Icons.Filled.ChevronRight, contentDescription = null)
                                }
                            }
                        }
                    }

                    // ---- PC 数据秤结果 ----
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Filled.Computer, contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary)
                        Text(i18n.t("pc_results"), style = MaterialTheme.typography.titleMedium)
                        if (state.busy) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp))
                        }
                    }
                    when {
                        // The order of branches matters: not-paired wins over every other PC
                        // state, then busy, offline, error, an absent response and finally the
                        // results.
                        !pairing.isPaired -> Text(
                            i18n.t("pc_not_paired_search"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        state.busy -> { /* 标题处转圈 */ }
                        state.offline -> Text(
                            i18n.t("pc_offline_search"),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The raw error value is appended after the translated network-error
                        // label.
                        state.error != null -> Text(
                            "${i18n.t("network_error")}: ${state.error}",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // No response yet renders nothing. After this branch the compiler
                        // smart-casts response to non-null for the remaining checks.
                        response == null -> { /* 初始 */ }
                        response.results.isEmpty() -> Text(
                            i18n.t("search_no_result"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        else -> {
                            // This is a summary line built from the result count and server time,
                            // so 3 results found in 42 ms read "3 · 42ms".
                            Text(
                                "${response.results.size} · ${response.searchTimeMs}ms",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Only the card whose id equals busyAssetId is marked busy, so the
                            // other cards keep their download buttons enabled.
                            response.results.forEach { card ->
                                PcResultCard(
                                    card = card,
                                    busy = state.busyAssetId == card.id,
                                    onPlay = { playOnPhone(nav, card) },
                                    onDownload = { vm.downloadToPhone(card) },
                                    onOpenOnPc = { vm.openOnPc(card) },
                                )
                            }
                        }
                    }
                    // The note is drawn after both sections whenever it is non-null, whatever
                    // branch the PC section took.
                    state.note?.let {
                        Text(it, color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** 不下载直接播放:从 requestUrl 提取 token,拼出播放路由。 */
private fun playOnPhone(nav: NavHostController, card: AssetCard) {
    // This captures the value of the first "token=" in requestUrl, up to the next "&" or the end.
    // For ".../f?id=7&token=abc&x=1" it gives "abc", and with no match orEmpty yields "".
    val token = Regex("token=([^&]+)").find(card.requestUrl)
        ?.groupValues?.get(1).orEmpty()
    // The title, url and token are passed through Uri.encode so that characters such as "&" or "?"
    // inside them cannot split the route's query. The title falls back to the path when fileName
    // is blank.
    nav.navigate(
        "player?kind=pc&id=${card.id}&title=${
            Uri.encode(card.fileName.ifBlank { card.path })
        }&url=${Uri.encode(card.requestUrl)}&token=${Uri.encode(token)}",
    )
}

/**
 * This card is stateless: busy comes from the caller, and every button only invokes the matching
 * callback.
 */
@Composable
private fun PcResultCard(
    card: AssetCard,
    busy: Boolean,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onOpenOnPc: () -> Unit,
) {
    val i18n = LocalI18n.current
    // The Play button appears only for the asset types "video" and "audio"; Download and Open on
    // PC are always shown.
    val isMedia = card.assetType == "video" || card.assetType == "audio"
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank fileName falls back to the path, which matches the title that playOnPhone
            // passes to the player.
            Text(
                card.fileName.ifBlank { card.path },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // ifEmpty turns an empty size string into null, so listOfNotNull drops it and no stray
            // " · " separator appears. A null modifiedAt is dropped the same way.
            Text(
                listOfNotNull(
                    card.assetType,
                    Format.bytes(card.size).ifEmpty { null },
                    card.modifiedAt,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isMedia) {
                    OutlinedButton(onClick = onPlay) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(i18n.t("play"))
                    }
                }
                // While busy, the button is disabled to block repeat taps for this card, and it
                // shows a spinner and the "downloading" label instead of "download".
                OutlinedButton(onClick = onDownload, enabled = !busy) {
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(6.dp))
                    }
                    Icon(Icons.Filled.GetApp, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (busy) i18n.t("downloading") else i18n.t("download"))
                }
                // Open on PC is never disabled, not even while this card's download is running.
                OutlinedButton(onClick = onOpenOnPc) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(i18n.t("open_on_pc"))
                }
            }
        }
    }
}
