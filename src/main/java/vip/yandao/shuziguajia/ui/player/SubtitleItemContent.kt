/*
 * Draws one tappable row for an external subtitle in a lazy list. The row shows a filled marker
 * when the UI state's selected text track matches its "ext-" id, and a tap selects it through the
 * view model.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SubtitleItemContent(
    items: List<PlayerViewModel.SubtitleItem>,
    index: Int,
    vm: PlayerViewModel,
    state: State<PlayerViewModel.UiState>
) {
    val it = items[index]
    // The id comes from the item's position in externalSubs, not in items. An item not found there
    // gives -1, so the id becomes "ext--1".
    val idx = state.value.externalSubs.indexOf(it)
    val cur = state.value.selectedTextTrack
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { vm.selectSubtitle("ext-$idx") }
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // For example, the external subtitle at position 1 is filled only while cur equals
        // "ext-1".
        val prefix = if (cur == "ext-$idx") "● " else "○ "
        Text(prefix, fontSize = 14.sp)
        Text("外挂：${it.name}", fontSize = 14.sp)
    }
}
