package vip.yandao.shuziguajia.ui.player

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlin.NoWhenBranchMatchedException

// This part of the file holds brightness handling, a title and a check row for the
// player sheet, and the time and offset formatting helpers. Its other parts hold
// the rest of the screen.
// Used here, declared in other parts:
//   private fun writeText(state: MutableState<String?>, s: String?)

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readText(state: MutableState<String?>): String? {
    return state.value
}

internal fun readFloat(state: MutableState<Float>): Float {
    return state.value
}

private fun writeFloat(state: MutableState<Float>, f: Float) {
    state.value = f
}

/**
 * Back steps in order: clear the text state first, then set the flag, and only when both are
 * already done restore orientation and leave the screen.
 */
private fun handleBack(
    activity: Activity?,
    controller: NavHostController,
    state: MutableState<String?>,
    state1: MutableState<Boolean>
) {
    if (readText(state) != null) {
        writeText(state, null)
    } else if (!readFlag(state1)) {
        writeFlag(state1, true)
    } else {
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, so the system picks orientation again after
        // leaving.
        activity?.requestedOrientation = -1
        controller.popBackStack()
    }
}

/** 应用屏幕亮度：写 state + 同步 Activity.window.attributes。 */
internal fun applyBrightness(activity: Activity?, state: MutableState<Float>, screenBrightness: Float) {
    // The state is written even without an Activity, so the shown value stays current.
    writeFloat(state, screenBrightness)
    if (activity != null) {
        val window = activity.window
        if (window != null) {
            val attributes: WindowManager.LayoutParams? = activity.window?.attributes
            if (attributes != null) {
                attributes.screenBrightness = screenBrightness
            }
            // Reassigning the attributes makes the window apply the new brightness; changing the
            // field alone does not.
            window.attributes = attributes
        }
    }
}

@Composable
internal fun SheetTitle(s: String) {
    androidx.compose.material3.Text(
        text = s,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontSize = 15.sp,
    )
}

@Composable
internal fun SevenCheckRow(s: String, state: CheckState) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only CheckOk, CheckWarn and CheckBad are handled; any other CheckState throws here and
        // in the colour choice below.
        val z = state is CheckOk
        val label = if (z) {
            "\u2705"
        } else if (state is CheckWarn) {
            "\u26A0\uFE0F"
        } else if (state is CheckBad) {
            "\u26D4"
        } else {
            throw NoWhenBranchMatchedException()
        }
        androidx.compose.material3.Text(text = label, fontSize = 13.sp)
        androidx.compose.material3.Text(text = s, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp).width(64.dp))
        val label2 = state.label
        val okColor = if (z) {
            Color(0xFF2E7D32)
        } else if (state is CheckWarn) {
            Color(0xFFEF6C00)
        } else if (state is CheckBad) {
            MaterialTheme.colorScheme.error
        } else {
            throw NoWhenBranchMatchedException()
        }
        androidx.compose.material3.Text(text = label2, fontSize = 12.sp, color = okColor)
    }
}

private fun fmtMs(ms: Long): String {
    // Negative input counts as zero, and partial seconds are dropped. For example, 3,725,000 ms
    // becomes "1:02:05" and 65,000 ms becomes "01:05".
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val secondsPerHour = 3600L
    // Hours are not wrapped at 24.
    val hours = totalSeconds / secondsPerHour
    val hourRemainder = totalSeconds % secondsPerHour
    val secondsPerMinute = 60L
    val minutes = hourRemainder / secondsPerMinute
    // Since 3600 is a multiple of 60, this equals hourRemainder % 60.
    val seconds = totalSeconds % secondsPerMinute
    return if (hours > 0) {
        String.format("%d:%02d:%02d", *arrayOf<Any>(hours, minutes, seconds))
    } else {
        String.format("%02d:%02d", *arrayOf<Any>(minutes, seconds))
    }
}

/** Formats an offset in milliseconds with a leading sign, e.g. "+120ms". */
internal fun fmtOffset(ms: Long): String =
    if (ms == 0L) "0" else (if (ms > 0) "+" else "") + "${ms}ms"
