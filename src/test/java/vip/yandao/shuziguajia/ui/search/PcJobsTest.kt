/*
 * Exercises search, open-on-PC, tasks, send and backup from MainActivity against the local PC
 * server reached through Pc. Each test starts from freshInstall and pairs through Pc.pairNow when
 * it needs the PC. It drives the Compose UI with the shared helpers, then checks both sides:
 * downloaded bytes against Pc.media, uploads against Pc.inbox, and requests through Pc.awaitLog.
 * Offline cases pair with the port of a socket that has just been closed.
 */
package vip.yandao.shuziguajia.ui.search

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.yandao.shuziguajia.Pc
import vip.yandao.shuziguajia.answerNextActivity
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.clickFeatureCard
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.replace
import vip.yandao.shuziguajia.ui.send.SendViewModel
import vip.yandao.shuziguajia.waitForText
import java.io.File
import java.net.ServerSocket

/** Search, tasks, send and backup against the PC stand-in, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PcJobsTest {
    @get:Rule val rule = appComposeRule()

    @Before fun setUp() = freshInstall()

    @After fun tearDown() = settleStore()

    /**
     * Enters local mode and opens search. It types the query into the only text-input node, found
     * by its hint, and submits with the IME action.
     */
    private fun search(q: String) {
        rule.click(en.t("try_local"))
        rule.click(en.t("search_hint"))
        val field = rule.onNode(hasSetTextAction())
        field.performClick()
        rule.replace(en.t("search_hint"), q)
        field.performImeAction()
    }

    @Test fun searchFindsPcHitsAndDownloadsOneWithItsBytes() {
        Pc.pairNow()
        launchApp(cloud = null).use {
            search("holiday")
            rule.waitForText("holiday movie.mp4")
            rule.waitForText("holiday song.mp3")
            // Downloads a hit, then compares the saved file byte for byte with the PC file of the
            // same name.
            rule.click(en.t("download"))
            rule.waitForText("已保存到")
            // Looks in the external Downloads directory, or in filesDir when that directory is
            // unavailable.
            val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir
            // The first non-empty file found is taken as the download.
            val got = dir.listFiles()!!.first { it.length() > 0 }
            assertArrayEquals(File(Pc.media, got.name).readBytes(), got.readBytes())
        }
    }

    @Test fun openOnPcReachesThePc() {
        Pc.pairNow()
        launchApp(cloud = null).use {
            search("song")
            rule.click(en.t("open_on_pc"))
            // Blocks until the PC log shows an open request.
            Pc.awaitLog("OPEN ")
            rule.waitForText("已让电脑打开")
        }
    }

    @Test fun searchSaysWhenThePcIsNotPairedOrOffline() {
        launchApp(cloud = null).use {
            search("holiday")
            rule.waitForText(en.t("pc_not_paired_search"))
        }
        // Binding port 0 picks a free port, and use closes the socket at once. Pairing to that
        // port makes the PC look paired but unreachable, unlike the first block where nothing is
        // paired.
        val closed = ServerSocket(0).use { it.localPort }
        kotlinx.coroutines.runBlocking { app.settings.savePairing("tok", "http://127.0.0.1:$closed", "PC") }
        launchApp(cloud = null).use {
            search("holiday")
            rule.waitForText(en.t("pc_offline_search"))
        }
    }

    @Test fun tasksRunToTheEndAndOneIsCancelled() {
        Pc.pairNow()
        // The scan takes a step per PC file: with this batch it is still running long after the
        // cancel can reach it, however busy the machine.
        val batch = File(Pc.media, "scan-batch").apply { mkdirs() }
        // One hundred small files keep the duplicate scan running long enough for the cancel to
        // reach it.
        repeat(100) { File(batch, "part-$it.bin").writeText("part $it") }
        try {
            launchApp(cloud = null).use {
                rule.click(en.t("try_local"))
                rule.clickFeatureCard("feat_c27")
                rule.click("检测重复")
                // Waits up to 15 seconds for a cancel control to appear, then cancels the first
                // one.
                rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("取消")).fetchSemanticsNodes().isNotEmpty() }
                rule.onAllNodes(hasContentDescription("取消")).onFirst().performClick()
                rule.waitForText("cancelled", timeoutMs = 20_000)
                // The index that runs to the end drops the batch from the PC's index again.
                batch.deleteRecursively()
                // The reindex must run to done within 20 seconds after the earlier job was
                // cancelled.
                rule.click("重新索引")
                rule.waitForText("重建索引")
                rule.waitForText("done", timeoutMs = 20_000)
            }
        } finally {
            // Removes the batch even when the test fails, so later tests see Pc.media as before.
            batch.deleteRecursively()
        }
    }

    @Test fun sendUploadsAPhoneFileIntoThePcsInbox() {
        Pc.pairNow()
        // nanoTime makes the content unique per run, so a file left in the inbox from another run
        // cannot match.
        val file = File(app.filesDir, "note-for-pc.txt").apply { writeText("evidence from the phone " + System.nanoTime()) }
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("send_to_pc"))
            rule.click("选择手机文件")
            rule.waitForIdle()
            // Supplies the file-picker result that the click above launched.
            scenario.answerNextActivity(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            rule.waitForText("note-for-pc.txt")
            rule.replace("电脑目标目录", "phone-drop")
            rule.click("立即传输")
            rule.waitForText("已传到电脑")
        }
        // Checked after the scenario closes: the file must sit under the typed target folder in
        // the inbox, with identical bytes.
        assertArrayEquals(file.readBytes(), File(Pc.inbox, "phone-drop/note-for-pc.txt").readBytes())
    }

    /**
     * Drives SendViewModel without any UI. The first send hits the closed port and sets offline.
     * pairNow then repoints the pairing, and the second send must finish done with offline
     * cleared.
     */
    @Test fun aSendAfterThePcIsBackNoLongerSaysItIsOffline() {
        val file = File(app.filesDir, "retry-for-pc.txt").apply { writeText("sent once the PC is back") }
        val closed = ServerSocket(0).use { it.localPort }
        kotlinx.coroutines.runBlocking { app.settings.savePairing("tok", "http://127.0.0.1:$closed", "PC") }
        val vm = SendViewModel(app)
        vm.pick(Uri.fromFile(file))
        awaitMain { vm.state.value.picked != null }
        vm.send()
        awaitMain { vm.state.value.offline }
        Pc.pairNow()
        vm.send()
        awaitMain { vm.state.value.done }
        assertFalse(vm.state.value.offline)
    }

    @Test fun backupStartsAndPauses() {
        Pc.pairNow()
        launchApp(cloud = null).use {
            rule.click(en.t("try_local"))
            rule.click(en.t("backup"))
            rule.waitForText("恢复准备度")
            rule.click("开始备份")
            rule.click("暂停备份")
            // Pausing must show the PAUSED status before the backup is resumed.
            rule.waitForText("进行中：PAUSED")
            rule.click("继续备份")
            rule.waitForText("最近备份", timeoutMs = 20_000)
        }
        // At least one file under the backup state folder in the inbox shows the backup reached
        // the PC.
        assertTrue(File(Pc.inbox, ".pc-stub-state/backup").walk().any { it.isFile })
    }
}
