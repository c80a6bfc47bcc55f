/*
 * Tracks foreground time for teen mode and turns incoming intents into navigation and media
 * imports. onResume opens a timing window from elapsed realtime, and flushTeenUsage closes it,
 * adding the time to settings only when teen mode is enabled. Intents from launch or onNewIntent
 * become a deepLink route string held as Compose state, and shared-media intents are imported on
 * the IO dispatcher with a toast summary. onCreate settles language and login state before calling
 * setContent.
 */
package vip.yandao.shuziguajia

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import vip.yandao.shuziguajia.ui.i18n.I18nLangs
import vip.yandao.shuziguajia.wechatmedia.WechatMediaImport

class MainActivity : ComponentActivity() {
    internal var teenResumed = false
    private var teenSinceElapsed = 0L
    /**
     * Adds the time since teenSinceElapsed, where 0 means no window is open. While resumed, the
     * window restarts at now so repeated flushes don't count the same time twice. For example,
     * start 10,000 and now 42,500 add 32,500 ms.
     */
    internal fun flushTeenUsage() {
        val start = teenSinceElapsed
        if (start <= 0L) return
        val now = SystemClock.elapsedRealtime()
        val delta = now - start
        teenSinceElapsed = if (teenResumed) now else 0L
        // The window has already been reset above, so a delta under one second is dropped, not
        // carried over.
        if (delta < 1000L) return // 不足 1s 不计
        val app = application as DataOsApp
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // Teen mode is read when the flush runs, and any failure is swallowed by
                // runCatching.
                val t = app.settings.teenMode.first()
                if (t.enabled) app.settings.accumulateTeenUsage(delta)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        teenResumed = true
        teenSinceElapsed = SystemClock.elapsedRealtime()
    }
    /**
     * teenResumed is cleared before the flush so the window closes to 0 instead of restarting.
     */
    override fun onPause() { teenResumed = false; flushTeenUsage(); super.onPause() }

    // dataos:// 深链：冷启动 / 热启动都会经过这里
    internal var deepLink by mutableStateOf<String?>(null)
    private fun consumeIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "dataos" && data.host == "capture") {
            val autoStart = data.getQueryParameter("autostart") == "1"
            deepLink = "capture?autostart=${if (autoStart) "1" else "0"}"
        }
        if (data.scheme == "dataos" && data.host == "quickrecord") {
            deepLink = "quickrecord"
        }
    }

    // 分享进来的媒体 → 交给 WechatMediaImport 导入，结果以 Toast 提示
    private fun consumeSharedMedia(intent: Intent?) {
        if (intent == null || !WechatMediaImport.isSharedMediaIntent(intent)) return
        val app = application as DataOsApp
        lifecycleScope.launch(Dispatchers.IO) {
            // A thrown error becomes one failed ImportResult carrying its message or class name,
            // so a toast is still shown.
            val results = runCatching {
                val device = app.settings.ensureDeviceId()
                WechatMediaImport.handleSharedIntent(
                    this@MainActivity, intent, device, WechatMediaImport.appVersion(this@MainActivity)
                )
            }.getOrElse { e ->
                listOf(WechatMediaImport.ImportResult("分享导入", null, "", 0L, e.message ?: e.javaClass.simpleName))
            }
            // The toast is shown on the main dispatcher after the IO work finishes.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@MainActivity,
                    WechatMediaImport.summarize(results),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        consumeIntent(intent)
        consumeSharedMedia(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 边到边显示
        enableEdgeToEdge()
        val app = application as DataOsApp
        // A recreated activity (after rotation, say) has already handled its intent.
        if (savedInstanceState == null) {
            consumeIntent(intent)
            consumeSharedMedia(intent)
        }

        // 用户未显式选择语言时，跟随系统语言并保存。
        runBlocking {
            // This blocks the main thread until the settings flow emits.
            if (!app.settings.languageExplicit.first()) {
                app.settings.saveLanguage(I18nLangs.detectSystem())
            }
        }
        // The login state is resolved before the first composition so the start screen is known
        // from the first frame.
        val startLoggedIn = runBlocking { checkLoggedIn(app) }
        setContent { ThemedAppContent(app, this@MainActivity, startLoggedIn) }
    }
}
