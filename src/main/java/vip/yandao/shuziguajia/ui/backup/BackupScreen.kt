/*
 * Shows a backup dashboard driven by BackupViewModel's state flow. BackupScreen builds the view
 * model through the app's factory and polls refresh in a loop. It then shows one of three views:
 * loading, offline or status. Dashboard renders the status fields and a single control button
 * whose command depends on the active job. Each button sends a command string through vm.send and
 * is disabled while state.busy is true.
 */
package vip.yandao.shuziguajia.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.Vms

/** 备份状态：5 秒轮询，跨端控制（开始/暂停/继续）。 */
@Composable
fun BackupScreen(nav: NavHostController) {
    // The cast assumes the application object is a DataOsApp; any other Application type throws
    // ClassCastException here.
    val app = LocalContext.current.applicationContext as DataOsApp
    val vm: BackupViewModel = viewModel(factory = Vms.factory(app))
    val state by vm.state.collectAsState()

    // Keyed on Unit, the loop starts once when the screen enters composition and is cancelled when
    // it leaves, so polling stops on navigating away. The first refresh runs at once, then one
    // every 5,000 ms.
    LaunchedEffect(Unit) {
        while (true) { vm.refresh(); delay(5_000) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("备份状态", style = MaterialTheme.typography.headlineSmall)

        // Branches are checked in order, so loading hides both offline and status. If none holds
        // (not loading, not offline, no status yet), nothing is drawn here.
        when {
            state.loading -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
            state.offline -> Card(Modifier.fillMaxWidth()) { Text("后台服务已离线\n请在电脑端重新启动桌面程序", Modifier.padding(16.dp)) }
            state.status != null -> Dashboard(vm, state)
        }
        // Error and note sit outside the when, so they show under whichever branch is active.
        state.error?.let { Text("操作失败：$it", color = MaterialTheme.colorScheme.error) }
        state.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun Dashboard(vm: BackupViewModel, state: BackupViewModel.UiState) {
    // Dashboard is only reached from the branch where status is non-null, which is what keeps this
    // !! from throwing.
    val st = state.status!!
    val active = st.active_job
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Computer, null, tint = if (st.pc_online) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                Column(Modifier.padding(start = 12.dp)) {
                    Text(st.pc_name, style = MaterialTheme.typography.titleMedium)
                    Text(if (st.pc_online) "在线" else "离线")
                }
            }
            Text("恢复准备度 ${st.restore_readiness_pct}%", style = MaterialTheme.typography.bodyMedium)
            // The percent is turned into the fraction the indicator takes, e.g. 75 becomes 0.75.
            LinearProgressIndicator(progress = { st.restore_readiness_pct / 100f }, modifier = Modifier.fillMaxWidth())
            st.unprotected_data_gb?.let { Text("未保护数据：$it GB", style = MaterialTheme.typography.bodyMedium) }
            // The size suffix appears only when size is non-null and is formatted by Format.bytes.
            // The elvis fallback fires only when last_success is null, since Text returns Unit
            // rather than null.
            st.last_success?.let { Text("最近备份：${it.at}" + (it.size?.let { s -> " · ${Format.bytes(s)}" } ?: ""), style = MaterialTheme.typography.bodyMedium) }
                ?: Text("还没有成功备份", style = MaterialTheme.typography.bodyMedium)
            if (active != null) {
                // The type segment is left out when type is null, leaving just status and job id.
                Text("进行中：${active.status}" + (active.type?.let { " · $it" } ?: "") + "（任务 #${active.id}）",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // No active job offers start, and a job whose status is exactly "PAUSED" offers resume.
        // Any other status offers pause.
        when {
            active == null -> Button(onClick = { vm.send("START_BACKUP") }, modifier = Modifier.weight(1f), enabled = !state.busy) { Text("开始备份") }
            active.status == "PAUSED" -> Button(onClick = { vm.send("RESUME_BACKUP") }, modifier = Modifier.weight(1f), enabled = !state.busy) { Text("继续备份") }
            else -> Button(onClick = { vm.send("PAUSE_BACKUP") }, modifier = Modifier.weight(1f), enabled = !state.busy) { Text("暂停备份") }
        }
    }

    // Heading and list are skipped when recent_jobs is empty. Jobs are listed in the order the
    // status holds them.
    if (st.recent_jobs.isNotEmpty()) {
        Text("最近任务", style = MaterialTheme.typography.titleMedium)
        st.recent_jobs.forEach { job ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("#${job.id} · ${job.type}", style = MaterialTheme.typography.titleSmall)
                        Text(job.at, style = MaterialTheme.typography.bodySmall)
                    }
                    // The status text lands at the right edge because the column before it takes
                    // weight 1f of the remaining row width.
                    Text(job.status, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
