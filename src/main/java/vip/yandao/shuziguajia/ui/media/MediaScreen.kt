/*
 * Shows the device's local videos or audio as a searchable list and offers a card for importing
 * media, either from files picked in the system document picker or from folders the user has
 * authorized. MediaScreen reloads the list through LocalMedia whenever the permission state or the
 * selected kind changes. It filters the loaded list in memory by the search text and opens the
 * player route when a row is tapped. Every import action goes through runImport, which guards a
 * shared busy flag, runs the import in a coroutine and reports a summary Toast. MediaRow draws one
 * item with its icon and a metadata line.
 */
package vip.yandao.shuziguajia.ui.media

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.local.LocalMedia
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.playerRoute
import vip.yandao.shuziguajia.ui.components.EmptyState
import vip.yandao.shuziguajia.ui.components.PermissionCard
import vip.yandao.shuziguajia.ui.components.rememberMediaPermission
import vip.yandao.shuziguajia.ui.i18n.LocalI18n
import vip.yandao.shuziguajia.wechatmedia.WechatMediaImport

@Composable
fun MediaScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val t = LocalI18n.current
    val scope = rememberCoroutineScope()
    // The cast assumes the application object is a DataOsApp and throws otherwise; the screen
    // needs it only for the settings that supply the device id passed to imports.
    val app = ctx.applicationContext as DataOsApp
    val (granted, request) = rememberMediaPermission()

    // The kind and the query are saveable, so they survive configuration changes. The loaded items
    // and the busy flag are only remembered and start over, so the list is queried again.
    var kind by rememberSaveable { mutableStateOf("video") }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means either not loaded yet or no permission; the when block below tells these cases
    // apart by checking granted first.
    var items by remember { mutableStateOf<List<LocalMedia.LocalItem>?>(null) }
    // 导入忙态；结果用 Toast 汇总显示。
    var importBusy by remember { mutableStateOf(false) }
    // 已授权的文件夹数量，大于 0 时显示增量导入按钮。
    var folderCount by remember { mutableStateOf(WechatMediaImport.authorizedFolders(ctx).size) }

    // The early return blocks a second import while one is running. The flag is set before
    // launching, so the buttons disable on the next recomposition.
    fun runImport(block: suspend () -> List<WechatMediaImport.ImportResult>) {
        if (importBusy) return
        importBusy = true
        scope.launch {
            val results = try {
                block()
            } catch (e: Throwable) {
                // A thrown exception becomes a single result whose last field carries the message,
                // or the class name when the message is null, so summarize still has something to
                // report.
                listOf(WechatMediaImport.ImportResult("导入", null, "", 0L, e.message ?: e.javaClass.simpleName))
            }
            // This runs after both success and failure, because the catch produces a result
            // instead of rethrowing.
            importBusy = false
            // On the main thread, as MainActivity shows its import Toast.
            withContext(Dispatchers.Main) {
                Toast.makeText(ctx, WechatMediaImport.summarize(results), Toast.LENGTH_LONG).show()
            }
        }
    }

    // ACTION_OPEN_DOCUMENT（多选）：既能选图片/照片，也能选「文件」里的音视频。
    val pickFiles = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        runImport {
            // The device id and app version are read fresh on each import rather than cached in
            // the composable.
            WechatMediaImport.importFromSafUris(ctx, uris, app.settings.ensureDeviceId(), WechatMediaImport.appVersion(ctx))
        }
    }

    // OPEN_DOCUMENT_TREE：授权一个目录为长期源，之后可增量导入其中新文件。
    val pickFolder = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { treeUri ->
        if (treeUri == null) return@rememberLauncherForActivityResult
        // kept is false when the system would not persist access to the folder. The count is read
        // back from WechatMediaImport rather than incremented, so it matches whatever that class
        // stores.
        val kept = WechatMediaImport.persistFolderPermission(ctx, treeUri)
        folderCount = WechatMediaImport.authorizedFolders(ctx).size
        Toast.makeText(
            ctx,
            if (kept) "已授权该目录，可随时增量导入其中新文件"
            else "系统未授予该目录持久权限，请重新选择",
            Toast.LENGTH_SHORT,
        ).show()
    }

    // Only granted and kind are keys, so typing a query filters the existing list without querying
    // again. Items keep their old value until the new query returns, so the previous list stays on
    // screen meanwhile.
    LaunchedEffect(granted, kind) {
        items = if (!granted) null
        else if (kind == "video") LocalMedia.queryVideos(ctx) else LocalMedia.queryAudio(ctx)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // These strings must match the check in LaunchedEffect, where any kind other than
            // "video" loads audio.
            FilterChip(selected = kind == "video", onClick = { kind = "video" }, label = { Text(t.t("local_videos")) })
            FilterChip(selected = kind == "audio", onClick = { kind = "audio" }, label = { Text(t.t("local_audio")) })
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(t.t("search")) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    t.t("media_import_section"),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The MIME filter lets the picker offer images, videos, audio and untyped
                    // binary files in one selection.
                    OutlinedButton(
                        enabled = !importBusy,
                        onClick = {
                            pickFiles.launch(arrayOf("image/*", "video/*", "audio/*", "application/octet-stream"))
                        },
                    ) { Text(t.t("media_import_saf")) }
                    // A null starting location leaves the picker at its default directory.
                    OutlinedButton(
                        enabled = !importBusy,
                        onClick = { pickFolder.launch(null) },
                    ) { Text(t.t("media_auth_folder")) }
                }

                // Incremental import is offered only once at least one folder has been authorized.
                if (folderCount > 0) {
                    Text(
                        t.t("media_import_folder_count", folderCount.toString()),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(
                        enabled = !importBusy,
                        onClick = {
                            runImport { WechatMediaImport.importNewFromFolders(ctx, app.settings.ensureDeviceId(), WechatMediaImport.appVersion(ctx)) }
                        },
                    ) { Text(t.t("media_import_folder_new")) }
                }

                if (importBusy) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
                }
            }
        }

        when {
            // Permission is checked first, so a missing grant shows the request card even if an
            // older list is still held.
            !granted -> PermissionCard(request)
            items == null -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
            else -> {
                // The non-null assertion holds because the previous branch catches null. Matching
                // is a case-insensitive substring test, so the query "CAT" keeps "my_cat.mp4", and
                // a blank or all-space query keeps everything.
                val filtered = items!!.filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                if (filtered.isEmpty()) {
                    // With no query there is no media; with one, nothing matched it.
                    EmptyState(if (query.isBlank()) t.t("empty_media") else t.t("search_no_result"), t.t("empty_media_sub"))
                } else {
                    // The count label uses the "videos" key for video and falls back to the
                    // "local_audio" key for every other kind.
                    Text(
                        "${filtered.size} ${if (kind == "video") t.t("videos") else t.t("local_audio")}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keying rows by id keeps each row's identity stable as the filter
                        // changes. LazyColumn requires these ids to be unique within the list.
                        items(filtered, key = { it.id }) { item ->
                            MediaRow(item) { nav.navigate(playerRoute("local", item.id, item.name, item.uri.toString())) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MediaRow(item: LocalMedia.LocalItem, onClick: () -> Unit) {
    // The whole card is the click target, and the caller decides where a tap navigates.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any kind other than "video" gets the music icon.
            Icon(if (item.kind == "video") Icons.Filled.Movie else Icons.Filled.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Formatted parts that come back empty are dropped before joining. For example, an
                // item with no duration shows only "size · date" with no leading separator.
                val meta = listOfNotNull(
                    Format.duration(item.durationMs).ifEmpty { null },
                    Format.bytes(item.size).ifEmpty { null },
                    Format.date(item.dateModified).ifEmpty { null },
                ).joinToString(" · ")
                Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
