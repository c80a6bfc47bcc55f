package vip.yandao.shuziguajia.service

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import vip.yandao.shuziguajia.MainActivity
import vip.yandao.shuziguajia.R

/** 快捷设置「快速录音」磁贴：点按开始 / 停止；没有麦克风权限时打开 dataos://quickrecord 去授权。 */
class QuickRecordTileService : TileService() {
    override fun onStartListening() {
        val recording = QuickRecordService.state.value is QuickRecordState.Recording
        qsTile?.apply {
            state = if (recording) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            label = getString(R.string.qr_tile_label)
            // A tile's subtitle is API 29's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) subtitle = getString(if (recording) R.string.qr_tile_stop else R.string.qr_tile_start)
            updateTile()
        }
    }

    override fun onClick() {
        when {
            QuickRecordService.state.value is QuickRecordState.Recording -> QuickRecordService.stop(this)
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> QuickRecordService.start(this)
            else -> {
                val open = Intent(Intent.ACTION_VIEW, Uri.parse("dataos://quickrecord"), this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The PendingIntent form is API 34's (and required there); older systems have only the Intent one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startActivityAndCollapse(PendingIntent.getActivity(this, 3, open, PendingIntent.FLAG_IMMUTABLE))
                else @Suppress("DEPRECATION") startActivityAndCollapse(open)
            }
        }
        onStartListening()
    }
}
