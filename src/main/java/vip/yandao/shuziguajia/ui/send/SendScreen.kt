/*
 * Shows the phone-to-PC send form and keeps no state of its own: everything comes from
 * SendViewModel's state flow, and each user action goes back to the view model. The document
 * picker's result goes to vm.pick, edits to the directory field go to vm.updateDir, and the send
 * button calls vm.send. Each new state emitted by the view model redraws the screen. While
 * state.offline is set, the send button is replaced by a card that opens the system Wi-Fi
 * settings.
 */
package vip.yandao.shuziguajia.ui.send

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.ui.Format
import vip.yandao.shuziguajia.ui.Vms

/** 把手机上的文件经局域网直传到电脑端。 */
@Composable
fun SendScreen(nav: NavHostController) {
    val context = LocalContext.current
    // The factory is built from the application context cast to DataOsApp, so the cast throws if
    // the app runs under any other Application class.
    val vm: SendViewModel = viewModel(factory = Vms.factory(context.applicationContext as DataOsApp))
    val state by vm.state.collectAsState()
    // OpenDocument delivers a null Uri when the user cancels, and that null is passed to vm.pick
    // unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> vm.pick(uri) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("传到电脑", style = MaterialTheme.typography.headlineSmall)
        Text("选择手机上的照片或文件，通过局域网直传到电脑（指令13 §17）。目标目录默认电脑的下载文件夹，也可填写电脑上的数据源目录完整路径。", style = MaterialTheme.typography.bodyMedium)

        OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
            Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
            Text(if (state.picked == null) "选择手机文件" else "重新选择")
        }

        state.picked?.let { f ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(f.name, style = MaterialTheme.typography.titleSmall)
                    // When Format.bytes returns an empty string for the size, the card shows the
                    // unknown-size text instead of a blank line.
                    Text(Format.bytes(f.size).ifEmpty { "大小未知" }, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // The field only shows what the view model stores, so a keystroke appears only after
        // updateDir updates state.targetDir.
        OutlinedTextField(
            value = state.targetDir, onValueChange = vm::updateDir, modifier = Modifier.fillMaxWidth(),
            label = { Text("电脑目标目录") },
            supportingText = { Text("默认电脑的下载文件夹；如需传到数据源，填电脑上该目录的完整路径（含 PC-NR 收件箱 / PC-AS 收件箱）") },
            singleLine = true,
        )

        if (state.offline) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val ctx = LocalContext.current
                    Text(OFFLINE_TEXT, style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = { openWifiSettings(ctx) }, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Filled.Wifi, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
                        Text("去连接热点")
                    }
                }
            }
        } else {
            // All three conditions must hold: a file is picked, nothing is in progress and the
            // directory isn't blank. For example, a picked file with a directory of "  " leaves
            // the button disabled.
            val canSend = state.picked != null && !state.busy && state.targetDir.isNotBlank()
            Button(onClick = vm::send, modifier = Modifier.fillMaxWidth(), enabled = canSend) {
                // The spinner replaces the icon while busy, and canSend is false at that time, so
                // the button is also disabled.
                if (state.busy) { CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp)) }
                else { Icon(Icons.Filled.UploadFile, contentDescription = null, modifier = Modifier.padding(end = 6.dp)) }
                Text("立即传输")
            }
        }

        state.error?.let { Text("传输失败：$it", color = MaterialTheme.colorScheme.error) }
        // The path comes from the current state.targetDir, so editing the field after a transfer
        // succeeds also changes this message.
        if (state.done) Text("已传到电脑，见 ${state.targetDir}", color = MaterialTheme.colorScheme.primary)
    }
}

/** Shown instead of the send form while the PC can't be reached. */
internal const val OFFLINE_TEXT = "电脑不在线：请确认手机和电脑连在同一个 Wi-Fi 或热点上，电脑端 DataOS 已打开"

/** Opens the system Wi-Fi settings, where the phone joins the PC's network. */
internal fun openWifiSettings(ctx: Context) {
    // runCatching swallows any failure to start the settings screen, for example when no activity
    // handles it, so the tap does nothing instead of crashing.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when ctx is not an Activity context.
        ctx.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
