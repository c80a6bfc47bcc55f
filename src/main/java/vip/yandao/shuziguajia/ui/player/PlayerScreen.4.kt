package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Builds the sub-drift section of the player screen: the anchor A and anchor B fields, the pick
// and nudge chips, and the readout of the computed drift.
@Composable
private fun SubDriftSection(
    anchorA: PlayerViewModel.SubAnchor?,
    anchorB: PlayerViewModel.SubAnchor?,
    drift: PlayerViewModel.SubDrift?,
    note: String?,
    warning: String?,
    positionSec: Double,
    onPick: (String) -> Unit,
    onNudge: (String, Int) -> Unit,
    onScale: (aSub: Double, aActual: Double, bSub: Double, bActual: Double) -> Unit,
    onReset: () -> Unit,
) {
    // 两条锚点各自的台词时间与真实时间输入框。
    var aSubTxt by remember { mutableStateOf("") }
    // Plain remember keeps the typed text across recompositions but not after the section leaves
    // composition.
    var aActTxt by remember { mutableStateOf("") }
    var bSubTxt by remember { mutableStateOf("") }
    var bActTxt by remember { mutableStateOf("") }
    // 锚点变化时把输入框回填成锚点的值。
    LaunchedEffect(anchorA) {
        // A null anchor leaves the typed text as it is. Otherwise each new anchor overwrites
        // whatever was typed into its two fields.
        anchorA?.let {
            aSubTxt = fmtSecInput(it.subSec)
            aActTxt = fmtSecInput(it.actualSec)
        }
    }
    LaunchedEffect(anchorB) {
        anchorB?.let {
            bSubTxt = fmtSecInput(it.subSec)
            bActTxt = fmtSecInput(it.actualSec)
        }
    }
    Column {
        Text(
            "开头对、后面越来越不对？开头校一次（A）、靠后再校一次（B），整条时间轴自动线性对齐。" +
                "暂停在听到台词的瞬间取点，可用上一条/下一条对准台词文本（本地计算零 AI，原始文件不动）",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
        )
        Spacer(Modifier.height(10.dp))

        // ── 锚点 A（开头）：台词时间 + 实际时间双输入 ──
        AnchorFields(
            label = "锚点 A（开头）", sub = aSubTxt, actual = aActTxt,
            onSub = { aSubTxt = it }, onActual = { aActTxt = it },
        )
        Row(
            modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The "A"/"B" key tells the callback which anchor to set. The label shows the playback
            // position as of the last recomposition.
            AssistChip(onClick = { onPick("A") },
                label = { Text("取A点 · 此刻 ${fmtSecClock(positionSec)}", fontSize = 12.sp) })
            // -1 and +1 step the anchor back or forward by one subtitle line.
            AssistChip(onClick = { onNudge("A", -1) },
                label = { Icon(Icons.Default.ChevronLeft, "上一条台词") })
            AssistChip(onClick = { onNudge("A", 1) },
                label = { Icon(Icons.Default.ChevronRight, "下一条台词") })
        }
        // This line only shows once anchor A exists, and it is cut to one line with an ellipsis.
        anchorA?.let { a ->
            Text("A 对准台词：${a.text}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.height(10.dp))

        // ── 锚点 B（靠后）：同样双输入 + 取点 ──
        AnchorFields(
            label = "锚点 B（靠后）", sub = bSubTxt, actual = bActTxt,
            onSub = { bSubTxt = it }, onActual = { bActTxt = it },
        )
        Row(
            modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AssistChip(onClick = { onPick("B") },
                label = { Text("取B点 · 此刻 ${fmtSecClock(positionSec)}", fontSize = 12.sp) })
            AssistChip(onClick = { onNudge("B", -1) },
                label = { Icon(Icons.Default.ChevronLeft, "上一条台词") })
            AssistChip(onClick = { onNudge("B", 1) },
                label = { Icon(Icons.Default.ChevronRight, "下一条台词") })
        }
        anchorB?.let { b ->
            Text("B 对准台词：${b.text}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.height(10.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssistChip(onClick = {
                onScale(parseSecStrict(aSubTxt) ?: Double.NaN, parseSecStrict(aActTxt) ?: Double.NaN,
                    parseSecStrict(bSubTxt) ?: Double.NaN, parseSecStrict(bActTxt) ?: Double.NaN)
            }, label = { Text("校正同步") })
            // The reset chip only appears once a drift has been applied.
            if (drift != null) AssistChip(onClick = onReset, label = { Text("还原") })
        }
        drift?.let {
            // Locale.US keeps the decimal point as '.' whatever the device locale is, so the
            // six-decimal scale reads the same everywhere.
            Text(
                "已校正：缩放 ×${String.format(Locale.US, "%.6f", it.scale)}（%+d ppm），整体 ${fmtOffset(it.offsetMs)}",
                color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
            )
        }
        // The note and the warning are independent, so both may show at the same time.
        note?.let { Text(it, color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
        warning?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
