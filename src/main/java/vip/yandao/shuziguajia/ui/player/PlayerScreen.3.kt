package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
private fun SubOffsetExactRow(currentMs: Long, onChange: (Long) -> Unit) {
    // Keyed on currentMs, so an outside change resets the draft; zero shows as empty so the
    // placeholder appears.
    val input = remember(currentMs) { mutableStateOf(if (currentMs == 0L) "" else currentMs.toString()) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "精确毫秒",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        androidx.compose.material3.OutlinedTextField(
            value = input.value,
            onValueChange = { v ->
                // 截取前 7 个字符，只保留数字和负号
                input.value = v.take(7).filter { it.isDigit() || it == '-' }
            },
            modifier = Modifier.width(120.dp),
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
            placeholder = { Text("${currentMs}ms", fontSize = 12.sp) },
        )
        androidx.compose.material3.AssistChip(
            label = { Text("应用") },
            onClick = {
                input.value.toLongOrNull()?.let {
                    // Text like "-" or "1-2" fails to parse and is ignored; valid values are
                    // clamped to ±30 s.
                    onChange(it.coerceIn(-30_000L, 30_000L))
                }
            },
        )
    }
}

private fun fmtSecClock(sec: Double): String {
    // Negatives show as 0:00:00; 3725.4 rounds to 3725, giving "1:02:05".
    val total = Math.round(sec).coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return String.format(Locale.US, "%d:%02d:%02d", h, m, s)
}

private fun fmtSecInput(sec: Double): String {
    val v = String.format(Locale.US, "%.3f", sec)
    // Trimming zeros then the dot gives 1.500 → "1.5" and 2.000 → "2"; "0.000" trims to empty, so
    // it falls back to "0".
    val trimmed = v.trimEnd('0').trimEnd('.')
    return trimmed.ifEmpty { "0" }
}
