package vip.yandao.shuziguajia.ui.record

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import vip.yandao.shuziguajia.service.QuickRecordService
import vip.yandao.shuziguajia.service.QuickRecordState
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

/** 快速录音页：麦克风授权后开录，显示已录时长，停止后展示入库结果。 */
@Composable
fun QuickRecordScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val i18n = LocalI18n.current
    val st = QuickRecordService.state.collectAsState()
    val granted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // A grant starts the recording at once; a refusal leaves the card as it was.
    val reqPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted.value = ok
        if (ok) QuickRecordService.start(ctx)
    }
    // Whole seconds since the recording started, refreshed while it runs.
    val tick = remember { mutableLongStateOf(0L) }
    val recording = st.value as? QuickRecordState.Recording
    LaunchedEffect(recording) {
        while (recording != null) {
            tick.longValue = (System.currentTimeMillis() - recording.startedAtMs) / 1000
            delay(250)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        IconButton(onClick = { nav.popBackStack() }) { QuickRecordBackIcon() }
        Text(i18n.t("qr_title"), style = MaterialTheme.typography.headlineSmall)
        Card(Modifier.fillMaxWidth()) { QuickRecordCardContent(i18n, ctx, reqPerm, st, tick, granted)(this) }
        Text(i18n.t("qr_evidence_note"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
