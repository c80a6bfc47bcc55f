/*
 * A Compose screen shows the computer's task list from a TasksViewModel, re-fetching when it opens
 * and every eight seconds after that. It also lets the user queue a duplicate scan or re-index,
 * and cancel a running or queued task. Everything shown comes from one state flow: loading,
 * offline, tasks, busyTaskId, error and note. Every action goes through the view model, and its
 * outcome returns only through that state. TaskRow draws a single card from that list.
 */
package vip.yandao.shuziguajia.ui.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.TaskCard
import vip.yandao.shuziguajia.ui.Vms

/** Task list with polling, manual refresh and cancel. */
@Composable
fun TasksScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    // The cast requires the application class to be DataOsApp; any other application object throws
    // ClassCastException here.
    val app = ctx.applicationContext as DataOsApp
    val vm: TasksViewModel = viewModel(factory = Vms.factory(app))
    val state by vm.state.collectAsState()

    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves, which is the only thing that stops the endless while loop. The first refresh runs
    // before any delay, so data appears at once instead of after eight seconds.
    LaunchedEffect(Unit) {
        vm.refresh()
        while (true) {
            delay(8_000L)
            vm.refresh()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("电脑任务", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            IconButton(onClick = vm::refresh) { Icon(Icons.Default.Refresh, contentDescription = "刷新") }
        }

        when {
            // The branch order matters: loading takes priority over offline, and the start buttons
            // appear only when neither is set.
            state.loading -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) { CircularProgressIndicator() }
            state.offline -> Card(
                Modifier.fillMaxWidth(),
            ) {
                Text(
                    "未连上电脑：请把公网网关指向本机，或在同一 Wi-Fi 下使用局域网地址。",
                    modifier = Modifier.padding(16.dp),
                )
            }
            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button hands vm.start a command string and a message string, which are
                // passed through unchanged.
                OutlinedButton(
                    onClick = { vm.start("START_DUPLICATE_SCAN", "重复文件检测已入队") },
                    modifier = Modifier.weight(1f),
                ) { Text("检测重复") }
                OutlinedButton(
                    onClick = { vm.start("START_INDEX", "已重新索引") },
                    modifier = Modifier.weight(1f),
                ) { Text("重新索引") }
            }
        }

        // The empty-list text is suppressed while loading or offline. A non-empty list still shows
        // in those states, so tasks from the last successful fetch stay visible.
        if (state.tasks.isEmpty() && !state.loading && !state.offline) {
            Text("暂无任务", style = MaterialTheme.typography.bodyMedium)
        } else if (state.tasks.isNotEmpty()) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row's identity when a poll reorders the list. Duplicate
                // ids in one list would make LazyColumn throw.
                items(state.tasks, key = { it.id }) { task ->
                    TaskRow(task, busy = state.busyTaskId == task.id, onCancel = { vm.cancel(task.id) })
                }
            }
        }

        // Error and note are independent, so both lines can appear together below the list.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun TaskRow(task: TaskCard, busy: Boolean, onCancel: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    // A blank typeLabel, whether empty or whitespace, falls back to the raw type
                    // string.
                    Text(task.typeLabel.ifBlank { task.type }, style = MaterialTheme.typography.titleSmall)
                    // For id 7 with 30 of 120 processed, this reads "#7 · 30/120".
                    Text(
                        "#${task.id} · ${task.processed}/${task.total}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The status string is shown as received; only "done" and "failed" get their own
                // colors.
                Text(
                    task.status,
                    color = when (task.status) {
                        "done" -> MaterialTheme.colorScheme.primary
                        "failed" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                )
                // While this task's cancel is pending, a spinner takes the place of the cancel
                // button, so it cannot be tapped again for the same task.
                if (busy) {
                    CircularProgressIndicator(Modifier.padding(start = 8.dp).size(16.dp))
                } else if (task.status == "running" || task.status == "queued") {
                    IconButton(onClick = onCancel) { Icon(Icons.Default.Close, contentDescription = "取消") }
                }
            }
            // The bar needs a positive total. progress is treated as a percentage, so 45 becomes
            // 0.45 of the bar's width.
            if (task.status == "running" && task.total > 0) {
                LinearProgressIndicator(
                    progress = { task.progress / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
