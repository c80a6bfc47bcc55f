package vip.yandao.shuziguajia.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.MainActivity
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.ui.i18n.I18n
import vip.yandao.shuziguajia.wechatmedia.WechatMediaImport
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * 快速录音前台服务（麦克风类型）：AudioRecord 采 16 bit 单声道 PCM，写成 WAV 的 `.part`，
 * 停止后按麦克风实际给出的样本数算时长；不足 1 秒丢弃，否则 SHA-256 入证据库。
 */
class QuickRecordService : Service() {

    companion object {
        private const val ACTION_START = "vip.yandao.shuziguajia.quickrecord.START"
        private const val ACTION_STOP = "vip.yandao.shuziguajia.quickrecord.STOP"
        private const val NOTIF_ID = 4102
        const val SAMPLE_RATE = 44_100
        const val MIN_DURATION_MS = 1_000L

        private val _state = MutableStateFlow<QuickRecordState>(QuickRecordState.Idle)
        val state: StateFlow<QuickRecordState> = _state

        fun start(ctx: Context) {
            if (_state.value is QuickRecordState.Recording) return
            ContextCompat.startForegroundService(ctx, Intent(ctx, QuickRecordService::class.java).setAction(ACTION_START))
        }

        fun stop(ctx: Context) {
            if (_state.value is QuickRecordState.Recording) {
                ctx.startService(Intent(ctx, QuickRecordService::class.java).setAction(ACTION_STOP))
            }
        }
    }

    @Volatile private var stopping = false
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> if (worker?.isAlive != true) {
                val t = i18n()
                ServiceCompat.startForeground(this, NOTIF_ID, notification(t), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
                stopping = false
                worker = thread(name = "quick-record") { record(t) }
            }
            ACTION_STOP -> stopping = true
        }
        return START_NOT_STICKY
    }

    private fun i18n() = I18n(runBlocking { (application as DataOsApp).settings.languageOnce() })

    private fun notification(t: I18n): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("quickrecord", t.t("qr_notif_channel"), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 2,
            Intent(Intent.ACTION_VIEW, Uri.parse("dataos://quickrecord"), this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "quickrecord")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(t.t("qr_notif_title")).setContentText(t.t("qr_notif_text"))
            .setContentIntent(open).setOngoing(true).build()
    }

    private fun finish(s: QuickRecordState) {
        _state.value = s
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    @SuppressLint("MissingPermission")
    private fun record(t: I18n) {
        val app = application as DataOsApp
        val part = File(EvidenceVault.dir(this).apply { mkdirs() }, EvidenceVault.newFileName("wav") + ".part")
        val bufBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(4096)
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes * 2)
                .also { check(it.state == AudioRecord.STATE_INITIALIZED); it.startRecording() }
        }.getOrElse { finish(QuickRecordState.Error(t.t("qr_err_start"))); return }
        val startedAt = System.currentTimeMillis()
        _state.value = QuickRecordState.Recording(startedAt)
        var dataBytes = 0L
        try {
            RandomAccessFile(part, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(44)) // header, filled in once the length is known
                val buf = ByteArray(bufBytes)
                while (!stopping) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0) { out.write(buf, 0, n); dataBytes += n }
                }
                out.seek(0)
                out.write(wavHeader(dataBytes))
            }
        } catch (e: Exception) {
            rec.release()
            EvidenceVault.discardPart(this, part, "WRITE_FAILED ${e.message}")
            finish(QuickRecordState.Error(t.t("qr_err_start"))); return
        }
        runCatching { rec.stop() }
        rec.release()
        _state.value = QuickRecordState.Saving
        // The length is what the microphone gave, not the wall clock.
        val durationMs = dataBytes / 2 * 1000 / SAMPLE_RATE
        if (durationMs < MIN_DURATION_MS) {
            EvidenceVault.discardPart(this, part, "TOO_SHORT durationMs=$durationMs")
            finish(QuickRecordState.Error(t.t("qr_err_too_short"))); return
        }
        try {
            val retention = runBlocking { app.settings.captureRetentionDays.first() }
            val item = EvidenceVault.add(this, part, "QUICK_RECORD", "audio/wav", durationMs, "MIC", retention,
                runBlocking { app.settings.ensureDeviceId() }, WechatMediaImport.appVersion(this), startedAt)
            finish(QuickRecordState.Saved(item.sha256, durationMs, item.size, item.evidenceId))
        } catch (e: Exception) {
            finish(QuickRecordState.Error(e.message ?: t.t("qr_err_start")))
        }
    }

    /** The 44-byte header of a 16-bit mono PCM WAV file of [dataBytes] bytes. */
    private fun wavHeader(dataBytes: Long): ByteArray {
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataBytes.toInt())
        return b.array()
    }
}
