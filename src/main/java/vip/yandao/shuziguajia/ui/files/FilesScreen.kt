/*
 * Lists device-local documents or images, lets the user search them, and opens a tapped item.
 * FilesScreen keeps the permission flag, the chosen kind, the query, a browse list and a
 * search-result list; two effects fill the lists from LocalMedia. The shown list prefers search
 * results over browse results. A search runs only when the keyboard's search action bumps a
 * counter, while switching kind or blanking the query drops the results so browsing shows again.
 * FileRow draws one item and hands its click to openMediaItem.
 */
package vip.yandao.shuziguajia.ui.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import vip.yandao.shuziguajia.local.LocalMedia
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.components.EmptyState
import vip.yandao.shuziguajia.ui.components.PermissionCard
import vip.yandao.shuziguajia.ui.components.rememberMediaPermission
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

@Composable
fun FilesScreen(nav: NavHostController) {
    val context = LocalContext.current
    val i18n = LocalI18n.current
    val (granted, requestPermission) = rememberMediaPermission()
    // kind is "doc" or "image"; it and query survive configuration changes, but the lists below
    // use plain remember and are reloaded.
    var kind by rememberSaveable { mutableStateOf("doc") }
    var query by rememberSaveable { mutableStateOf("") }
    // Null means not loaded yet or permission missing, which the when block below turns into a
    // spinner or the permission card.
    var browse by remember { mutableStateOf<List<LocalMedia.LocalItem>?>(null) }
    var searched by remember { mutableStateOf<List<LocalMedia.LocalItem>?>(null) }
    // Each search action increments this, so pressing search twice on the same text (token 1, then
    // 2) reruns the effect; starting at 0 keeps the effect from searching on first composition.
    var searchToken by remember { mutableStateOf(0) }

    // Reruns when permission or kind changes; losing permission clears browse instead of querying.
    LaunchedEffect(granted, kind) {
        browse = if (!granted) null else if (kind == "doc") LocalMedia.queryDocs(context) else LocalMedia.queryImages(context)
    }
    LaunchedEffect(searchToken) {
        // A blank query or the initial token does nothing, so searched keeps whatever value it
        // had.
        if (searchToken > 0 && query.isNotBlank()) {
            searched = LocalMedia.searchLocal(context, query)
        }
    }

    // While searched is non-null it hides browse entirely; setting it back to null is how the
    // screen returns to browsing.
    val list = searched ?: browse
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(
                selected = kind == "doc",
                onClick = { kind = "doc"; searched = null },
                label = { Text(i18n.t("local_docs")) },
            )
            FilterChip(
                selected = kind == "image",
                onClick = { kind = "image"; searched = null },
                label = { Text(i18n.t("local_photos")) },
            )
        }
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                if (it.isBlank()) searched = null
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(i18n.t("search_placeholder")) },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { searchToken++ }),
            singleLine = true,
            shape = MaterialTheme.shapes.extraLarge,
        )
        // Permission is checked first, so the spinner and empty state appear only once access is
        // granted.
        when {
            !granted -> PermissionCard(requestPermission)
            list == null -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator()
            }
            // An empty search result and an empty browse list both reach this same message.
            list.isEmpty() -> EmptyState(
                i18n.t("search_no_result"),
                i18n.t("search_local_only"),
            )
            else -> {
                Text(
                    text = "${list.size} ${i18n.t("all_files")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key joins kind and id, so a document and an image with the same id still
                    // get distinct keys.
                    items(list, key = { "${it.kind}-${it.id}" }) { item ->
                        FileRow(item) {
                            // Images open as "image"; every other kind, audio included, opens as
                            // "local" using the item's URI string as the path.
                            openMediaItem(
                                context = context,
                                controller = nav,
                                i18n = i18n,
                                mediaType = if (item.kind == "image") "image" else "local",
                                title = item.name,
                                path = item.uri.toString(),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FileRow(item: LocalMedia.LocalItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only images get their own icon; audio and any other kind fall through to the
            // document icon.
            Icon(
                imageVector = when (item.kind) {
                    "image" -> Icons.Filled.Image
                    "audio" -> Icons.Filled.Description
                    else -> Icons.Filled.Description
                },
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text column the width left after the icon, so a long name
            // ellipsizes on its single line.
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                // Parts that come back blank or empty are dropped before joining, so with a blank
                // bucket name only size and date remain, separated by one " · ".
                val subtitle = listOfNotNull(
                    item.bucketName.takeIf { it.isNotBlank() },
                    Format.bytes(item.size).takeIf { it.isNotEmpty() },
                    Format.date(item.dateModified).takeIf { it.isNotEmpty() },
                ).joinToString(" · ")
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
