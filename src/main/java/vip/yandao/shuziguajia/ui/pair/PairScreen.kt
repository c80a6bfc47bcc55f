package vip.yandao.shuziguajia.ui.pair

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.R
import vip.yandao.shuziguajia.ui.Vms
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

/** 配对电脑：输入地址与配对码，或拍下电脑上的配对二维码。 */
@Composable
fun PairScreen(nav: NavHostController) {
    val app = LocalContext.current.applicationContext as DataOsApp
    val i18n = LocalI18n.current
    val vm: PairViewModel = viewModel(factory = Vms.factory(app))
    val s by vm.state.collectAsState()
    // The system camera hands back one frame; a frame without a pairing QR gives the view model an
    // empty payload, which it reports as not a pairing code.
    val scan = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null) vm.applyQrPayload(decodeQr(bmp).orEmpty())
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(i18n.t("pc_pair_title"), style = MaterialTheme.typography.headlineSmall)
        Text(i18n.t("pc_pair_desc"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = { scan.launch(null) }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.QrCodeScanner, contentDescription = stringResource(R.string.pair_scan), modifier = Modifier.padding(end = 6.dp))
            Text(i18n.t("scan_qr"))
        }
        OutlinedTextField(
            value = s.pcUrl, onValueChange = { vm.update(s.code, it) }, singleLine = true,
            label = { Text(i18n.t("pc_url_label")) }, placeholder = { Text("http://192.168.1.10:8765") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = s.code, onValueChange = { vm.update(it, s.pcUrl) }, singleLine = true,
            label = { Text(i18n.t("pair_code_label")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth(),
        )
        s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (s.paired) Text(i18n.t("paired"), color = MaterialTheme.colorScheme.primary)
        Button(
            onClick = { vm.claim { nav.popBackStack() } },
            enabled = !s.busy && s.code.isNotBlank() && s.pcUrl.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(i18n.t("pair_now")) }
        TextButton(onClick = { nav.popBackStack() }) { Text(i18n.t("back")) }
    }
}

/** The text of the QR code in [bmp], or null when it holds none. */
internal fun decodeQr(bmp: Bitmap): String? {
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
    return runCatching {
        MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()
}
