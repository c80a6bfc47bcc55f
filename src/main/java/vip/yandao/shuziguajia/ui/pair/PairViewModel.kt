/*
 * Exchanges a pairing code and PC address for a device token. The screen fills both fields through
 * update or applyQrPayload, then calls claim, which sends this phone's device info to the PC and
 * saves the returned token and PC name to settings. All screen state is held in one StateFlow.
 */
package vip.yandao.shuziguajia.ui.pair

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.DeviceInfo

/** 用 PC 端弹出的配对码换取 device_token。
 *  二维码（{"code","url"}）解析后调用 [applyQrPayload] 填好再 [claim]。 */
class PairViewModel(private val app: DataOsApp) : ViewModel() {

    data class UiState(
        val code: String = "",
        val pcUrl: String = "",
        val busy: Boolean = false,
        val error: String? = null,
        val paired: Boolean = false,
    )

    val state = MutableStateFlow(UiState())

    fun update(code: String, url: String) {
        state.value = state.value.copy(code = code, pcUrl = url, error = null)
    }

    /** 解析二维码内容（{"code","url"} JSON），写入配对码与 PC 地址。
     *  字段缺失时不做改动；非有效 JSON 时给出提示。 */
    fun applyQrPayload(payload: String) {
        try {
            // A JSON value that is not an object fails this cast, which the catch treats the same
            // as malformed text.
            val obj = app.api.json.parseToJsonElement(payload) as JsonObject
            val code = (obj["code"] as? JsonPrimitive)?.content ?: ""
            val url = (obj["url"] as? JsonPrimitive)?.content ?: ""
            // If either field is missing or empty, state, including any earlier error, is left
            // unchanged.
            if (code.isNotEmpty() && url.isNotEmpty()) {
                state.value = state.value.copy(code = code, pcUrl = url, error = null)
            }
        } catch (_: Exception) {
            state.value = state.value.copy(error = "二维码不是有效的配对码")
        }
    }

    fun claim(onDone: () -> Unit) {
        val s = state.value
        if (s.code.isBlank() || s.pcUrl.isBlank() || s.busy) return
        // Busy is set before launching, so a second tap is stopped by the guard above.
        state.value = s.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val deviceId = app.settings.ensureDeviceId()
                val info = DeviceInfo(device_id = deviceId, device_name = Build.MODEL ?: "Android 手机", source = "android")
                // Uses the snapshot s, so edits made during the request are ignored.
                val resp = app.api.pairClaim(s.pcUrl, s.code.trim(), info)
                app.settings.savePairing(resp.device_token, s.pcUrl.trim(), resp.pc_name)
                state.value = state.value.copy(busy = false, paired = true)
                onDone()
            } catch (e: Exception) {
                // e.message may be null, which leaves no error text shown.
                state.value = state.value.copy(busy = false, error = e.message)
            }
        }
    }
}
