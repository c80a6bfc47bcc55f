/*
 * Renders one row of a lazy list of media versions, picking the version by index from items.
 * Tapping anywhere on the row passes that version to vm.playVersion. The row has a leading marker
 * glyph, then a column taking the remaining width that holds the file name, cut to one line with
 * an ellipsis, and a smaller subtitle. The subtitle is built from the version's original flag, its
 * size and its width when present.
 */
package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.yandao.shuziguajia.api.MediaVersion

@Suppress("FunctionName")
class VersionItemContent(
    private val items: List<MediaVersion>,
    private val vm: PlayerViewModel,
) {
    /**
     * The scope parameter is not read, and i must be a valid index into items or items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val v = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { vm.playVersion(v) }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Original files get a folder glyph and derived versions a play glyph.
            Text(if (v.isOriginal) "📁 " else "▶ ", fontSize = 14.sp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    v.fileName,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val subtitle = buildString {
                    append(if (v.isOriginal) "原始文件（不可替换）" else "电脑派生 · 可点击播放")
                    append(" · ")
                    // Integer division truncates, so a size of 1,572,864 gives 1536 and then 1,
                    // shown as 1MB, and any size under 1,048,576 shows 0MB.
                    append("${v.size / 1024 / 1024}MB")
                    v.width?.let { append(" · ${it}p") }
                }
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
