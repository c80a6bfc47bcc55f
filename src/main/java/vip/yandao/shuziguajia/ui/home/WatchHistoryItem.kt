package vip.yandao.shuziguajia.ui.home

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.store.WatchHistoryEntry
import vip.yandao.shuziguajia.ui.i18n.LocalI18n
import vip.yandao.shuziguajia.ui.playerRoute

/** Item body of the watch history row ([HomeScreen]); the receiver is the lazy list's item scope. */
@Composable
fun LazyItemScope.WatchHistoryItem(
    items: List<WatchHistoryEntry>,
    nav: NavHostController,
    index: Int,
) {
    // index must be within items, or the lookup throws.
    val entry = items[index]
    // The handler is keyed on nav and entry, so it is rebuilt only when either changes, and a
    // slot showing a new entry gets that entry's target.
    Card(
        Modifier.width(230.dp).clickable(onClick = remember(nav, entry) { WatchHistoryClick(nav, entry) }),
    ) {
        WatchHistoryCardBody(entry)
    }
}

/**
 * Opens the entry in the player. A PC entry's key is "pc:<assetId>" and its stored address carries
 * the file token it was played with; the player renews an old token through /link.
 */
private class WatchHistoryClick(
    private val nav: NavHostController,
    private val entry: WatchHistoryEntry,
) : () -> Unit {
    override fun invoke() {
        if (entry.kind == "pc") {
            val u = Uri.parse(entry.uri)
            val path = u.encodedPath.orEmpty() + (u.encodedQuery?.let { "?$it" } ?: "")
            val id = entry.key.substringAfter(':').toLongOrNull() ?: 0L
            nav.navigate(playerRoute("pc", id, entry.title, path, u.getQueryParameter("token").orEmpty()))
        } else {
            nav.navigate(playerRoute(entry.kind, 0L, entry.title, entry.uri))
        }
    }
}

@Composable
private fun WatchHistoryCardBody(entry: WatchHistoryEntry) {
    Column(Modifier.padding(10.dp)) {
        Text(
            entry.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge
        )
        // A zero or unknown duration shows an empty bar instead of dividing by
        // zero. The clamp stops a position past the end from overfilling the
        // bar. For example, 30 000 of 120 000 ms gives 0.25.
        val bar = if (entry.durationMs > 0L)
            (entry.positionMs.toFloat() / entry.durationMs).coerceIn(0f, 1f) else 0f
        LinearProgressIndicator(
            progress = { bar },
            modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
        )
        // Without a duration there is nothing to show as "position / total",
        // so a resume hint is shown instead.
        val sub = if (entry.durationMs > 0L)
            "${formatMmss(entry.positionMs)} / ${formatMmss(entry.durationMs)}"
        else LocalI18n.current.t("tap_to_resume")
        Text(
            sub,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Minutes and seconds, "mm:ss"; past an hour the minutes go on counting. */
private fun formatMmss(ms: Long): String = "%02d:%02d".format(ms / 60_000, ms / 1000 % 60)
