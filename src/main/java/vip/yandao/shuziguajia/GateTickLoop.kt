package vip.yandao.shuziguajia

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** 每 15s 用当前时间刷新 gate tick，触发 Compose 重组。 */
internal suspend fun gateTickLoop(gateTick: MutableLongState) {
    while (true) {
        // Set before the first delay so the tick is current immediately.
        gateTick.longValue = System.currentTimeMillis()
        delay(15_000L)
    }
}
