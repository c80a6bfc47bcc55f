package vip.yandao.shuziguajia.service

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import vip.yandao.shuziguajia.MainActivity
import vip.yandao.shuziguajia.R

/** 快捷设置「证据录制」磁贴：录制中点按即停止，否则打开 dataos://capture?autostart=1 征得授权后开录。 */
class CaptureTileService : TileService() {
    override fun onStartListening() {
        val active = ScreenRecorderService.state.value is RecorderState.Active
        qsTile?.apply {
            state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            label = getString(R.string.cap_tile_label)
            // A tile's subtitle is API 29's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) subtitle = getString(if (active) R.string.cap_tile_stop else R.string.cap_tile_start)
            updateTile()
        }
    }

    override fun onClick() {
        if (ScreenRecorderService.state.value is RecorderState.Active) {
            ScreenRecorderService.stop(this)
        } else {
            val open = Intent(Intent.ACTION_VIEW, Uri.parse("dataos://capture?autostart=1"), this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The PendingIntent form is API 34's (and required there); older systems have only the Intent one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_IMMUTABLE))
            else @Suppress("DEPRECATION") startActivityAndCollapse(open)
        }
        onStartListening()
    }
}
