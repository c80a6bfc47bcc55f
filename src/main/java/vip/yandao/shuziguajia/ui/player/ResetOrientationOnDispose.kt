/*
 * Resets the activity's requested orientation to unspecified when the Compose effect is disposed;
 * a null activity is ignored.
 */
package vip.yandao.shuziguajia.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class ResetOrientationOnDispose(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
