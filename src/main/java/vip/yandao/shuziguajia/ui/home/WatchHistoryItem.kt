package vip.yandao.shuziguajia.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.store.WatchHistoryEntry

/** Item body of the watch history row ([HomeScreen]); the receiver is the lazy list's item scope. */
private class WatchHistoryItem(
    private val items: List<WatchHistoryEntry>,
    private val nav: NavHostController,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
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
}
